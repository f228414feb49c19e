/*
 * Builds settings backed by a PreferenceStore. On devices that DeviceInfo flags as special, an
 * existing EncryptedKeyValueStore of the same name is first copied in and then deleted.
 * getGroupSettings reuses one instance per account and group.
 */
package shared.MobileVoip;

import android.content.Context;

import solredor.MobileVoip.audio.DeviceInfo;

import java.util.HashMap;

public class SettingsFactory
{
	private static HashMap<String, MobileSettings> cache = new HashMap<String, MobileSettings>();

	public static MobileSettings create(String filename, Context context)
	{
		PreferenceStore result = null;
		if (DeviceInfo.isSamsungSpecialDevice())
		{
			EncryptedKeyValueStore encryptedStore = new EncryptedKeyValueStore(filename, context);
			result = new PreferenceStore(filename, context);
			if (encryptedStore.storeExists())
			{
				encryptedStore.load();
				result.putAll(encryptedStore.getAll());
				encryptedStore.deleteStore();
			}
		}
		else
		{
			result = new PreferenceStore(filename, context);
		}
		return result;
	}
	
	public static MobileSettings getGroupSettings(String account, String group, Context context)
	{
		// Lowercasing makes the lookup case-insensitive, and the store file is named "Group" plus
		// this key.
		String key = account.toLowerCase() + group.toLowerCase();
		if (!cache.containsKey(key))
		{
			cache.put(key, create("Group" + key, context));
		}
		return cache.get(key);
	}
}
