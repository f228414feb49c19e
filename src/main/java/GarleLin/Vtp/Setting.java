package GarleLin.Vtp;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A client setting as a key and value.
 */
public class Setting implements Parcelable {
	private final String key;
	private final String value;

	public Setting(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Key before value, matching createFromParcel.
		out.writeString(key);
		out.writeString(value);
	}

	public static final Parcelable.Creator<Setting> CREATOR = new Parcelable.Creator<Setting>() {
		@Override
		public Setting createFromParcel(Parcel in) {
			// Both values are strings, so a mismatched order would not fail; it would silently
			// swap key and value.
			return new Setting(in.readString(), in.readString());
		}

		@Override
		public Setting[] newArray(int size) {
			return new Setting[size];
		}
	};
}
