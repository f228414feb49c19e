/*
 * Read-only settings store whose contents come from an encrypted file in the app's private
 * storage. load derives 8 bytes from the device id and package name, and uses them both as the DES
 * key and as the CFB8 IV. It then decrypts the file and parses each line as a tab-separated key
 * and value into an in-memory map. The getters read only that map, so nothing is available until
 * load succeeds, and the put and remove overrides do nothing.
 */
package shared.MobileVoip;

import android.content.Context;
import android.telephony.TelephonyManager;

import solredor.MobileVoip.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedKeyValueStore extends MobileSettings {
	private Context context;
	private HashMap<String, String> values = new HashMap<String, String>();

	public EncryptedKeyValueStore(String name, Context context) {
		super(name, context);
		this.context = context;
	}

	/**
	 * ORs the absolute device id hash, shifted left by 31 bits, with the absolute package name
	 * hash. It then writes the low 8 bytes of that long, least significant byte first. Fixed
	 * strings stand in for a null device id or package name.
	 */
	private byte[] deriveKeyBytes() {
		TelephonyManager tm = (TelephonyManager) this.context.getSystemService("phone");
		String deviceId = tm.getDeviceId();
		if (deviceId == null) {
			deviceId = "hfuifeihfueihfehfeish";
		}

		String packageName = this.context.getPackageName();
		if (packageName == null) {
			packageName = "jce777483jfjeoif";
		}

		long key = Math.abs((long) deviceId.hashCode()) << 31 | Math.abs(packageName.hashCode());

		byte[] keyBytes = new byte[8];
		for (int i = 0; i < 8; ++i) {
			keyBytes[i] = (byte) (int) (key >> i * 8);
		}

		return keyBytes;
	}

	/**
	 * Returns null when key creation throws, in which case load returns false without opening the
	 * file.
	 */
	private SecretKey buildDesKey() {

		SecretKey keyEntry = null;
		try {
			DESKeySpec keySpec = new DESKeySpec(deriveKeyBytes());
			keyEntry = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}

		return keyEntry;
	}

	/**
	 * The map is cleared only after the file opens, so a missing file keeps the previous values. A
	 * line without a tab maps its key to an empty string, and a line with two or more tabs is
	 * skipped. Any failure is logged and returns false.
	 */
	public boolean load() {
		SecretKey key = buildDesKey();
		if (key != null) {
			try {
				FileInputStream fisIn = this.context.openFileInput(name);
				values.clear();

				Cipher out = Cipher.getInstance("DES/CFB8/NoPadding");
				IvParameterSpec ivSpec = new IvParameterSpec(deriveKeyBytes());
				out.init(Cipher.DECRYPT_MODE, key, ivSpec);
				CipherInputStream cin = new CipherInputStream(fisIn, out);
				InputStreamReader fread = new InputStreamReader(cin);
				BufferedReader reader = new BufferedReader(fread);

				String lineIn;
				while ((lineIn = reader.readLine()) != null) {
					String[] parts = lineIn.split("\t");
					if (parts.length == 2) {
						values.put(parts[0], parts[1]);
					} else if (parts.length == 1) {
						values.put(parts[0], "");
					}
				}

				cin.close();
				return true;
			} catch (Throwable error) {
				Logger.verbose("MobileVoip", "", error);
			}
		}
		return false;
	}

	@Override
	@Deprecated
	public void putString(String key, String val) {
	}

	@Override
	public Boolean contains(String key) {
		return values.containsKey(key);
	}

	@Override
	@Deprecated
	public void putInt(String key, int val) {
	}

	@Override
	public String getStr(String key, String defaultValueString) {
		String val = values.get(key);
		return val == null ? defaultValueString : val;
	}

	/**
	 * Falls back to defaultValue both when the key is absent and when the stored text is not an
	 * integer.
	 */
	@Override
	public int getInt(String key, int defaultValue) {

		try {
			return Integer.parseInt(getStr(key, Integer.toString(defaultValue)));
		} catch (Exception ignore) {

		}
		return defaultValue;
	}

	@Override
	@Deprecated
	public void remove(String key) {
	}

	/**
	 * Returns the live map rather than a copy, so changes made by the caller alter this store.
	 */
	@Override
	public Map<String, ?> getAll() {
		return values;
	}

	/**
	 * Deletes only the file; values already loaded stay in memory.
	 */
	public void deleteStore() {
		if (storeExists()) {
			context.deleteFile(name);
		}
	}

	/**
	 * Check if store exists
	 *
	 * @return exists status
	 */
	public boolean storeExists() {
		File store = context.getFileStreamPath(name);
		return store != null && store.exists();
	}
}
