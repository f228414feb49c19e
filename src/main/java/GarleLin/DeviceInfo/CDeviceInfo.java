package GarleLin.DeviceInfo;

import solredor.MobileVoip.logging.Trace;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Scanner;

/**
 * Reads the CPU feature flags from /proc/cpuinfo.
 * 
 */
public class CDeviceInfo {

	// Singleton stuff
	private static CDeviceInfo instance = null;

	/**
	 * Returns a static instance of this singleton.
	 */
	public static CDeviceInfo getInstance() {
		if (instance == null)
			instance = new CDeviceInfo();

		return instance;
	}

	private String[] cpuFeatures = null;

	CDeviceInfo() {
		this.readCpuInfo();
	}

	/**
	 * Returns whether or not the device supports the NEON instruction set
	 * 
	 * @return true if supported
	 */
	public boolean HasNeonSupport() {
		// Reports true for an "sse" flag as well as "neon", so x86 feature lists also count.
		return this.hasFeature("neon") || this.hasFeature("sse");
	}

	/**
	 * Returns whether or not the device supports the VFP instruction set
	 * 
	 * @return true if supported
	 */
	public boolean HasVfpSupport() {
		return this.hasFeature("vfp");
	}

	void readCpuInfo() {
		Trace.enter();
		try {
			// Any IOException leaves cpuFeatures null, so every feature check returns false.
			FileInputStream fis = new FileInputStream("/proc/cpuinfo");
			Scanner scan = new Scanner(fis);
			while (scan.hasNextLine()) {
				String l = scan.nextLine();
				Trace.log(this, "CPU Info: %s", l);
				parseCpuInfoLine(l);
			}
			scan.close();
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} finally {
			Trace.exit();
		}
	}

	private void parseCpuInfoLine(String line) {
		// Lines without exactly one colon, such as blank lines, are skipped.
		String parts[] = line.split(":");
		if (parts.length != 2)
			return;
		String name = parts[0].trim();
		if (name.equalsIgnoreCase("features")
				|| name.equalsIgnoreCase("flags")) {
			// A later "features" or "flags" line overwrites an earlier one, so the last matching
			// line wins.
			cpuFeatures = parts[1].trim().split(" ");
		}
	}

	private boolean hasFeature(String feature) {
		if (cpuFeatures == null)
			return false;
		for (int i = 0; i < cpuFeatures.length; i++) {
			// The match is case-insensitive and must cover a whole flag, so "vfp" does not match
			// "vfpv3".
			if (cpuFeatures[i].equalsIgnoreCase(feature)) {
				return true;
			}
		}
		return false;
	}

}
