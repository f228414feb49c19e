#!/usr/bin/env bash
# Unpacks the support library's AARs (classes to target/classes, res/ to aapt), runs Debian's aapt
# to make R.java and the resource package, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$1; target=$2; framework=$3
classes=$target/classes; testclasses=$target/test-classes; aars=$target/aars
mkdir -p "$classes" "$testclasses" "$aars" "$target/generated-sources/r"
unpack() { # $1 artifact, $2 class output
  local name; name=$(basename "$1"); name=${name%.*}
  case "$1" in
    *.jar) unzip -qo "$1" -x 'META-INF/*' -d "$2" || [ $? = 11 ] ;;
    *.aar)
      rm -rf "$aars/$name"; unzip -qo "$1" -d "$aars/$name"
      for j in "$aars/$name"/classes.jar "$aars/$name"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$2" || [ $? = 11 ]; fi
      done ;;
  esac
}
for f in "$target"/deps/main/*; do case "$f" in *android-all*) ;; *) unpack "$f" "$classes" ;; esac; done
for f in "$target"/deps/test/*; do unpack "$f" "$testclasses"; done
res=(); pkgs=()
for d in "$aars"/com.android.support.* "$aars"/android.arch.*; do
  [ -d "$d" ] || continue
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ] && [ -s "$d/R.txt" ]; then pkgs+=("$p"); fi
done
assets=(); if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" "${assets[@]}" ${extra:+--extra-packages "$extra"} -I "$framework" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$testclasses/com/android/tools"
cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=solredor.VoipStunt
PROPS
