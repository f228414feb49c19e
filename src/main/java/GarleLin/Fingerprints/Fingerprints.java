package GarleLin.Fingerprints;

import android.util.Pair;

import java.util.ArrayList;

public class Fingerprints
{
	private static Fingerprints instance = null;
	private static final Object lock = new Object();
	
	private Fingerprints ()
	{
		
	}
	
	public static Fingerprints getInstance ()
	{
		if (instance == null)
			instance = new Fingerprints ();
		
		return instance;
	}
	
	/**
	 * Creates the fingerprints for the current user and sends them
	 * to the server.
	 * 
	 * @param user_fingerprints the list of fingerprint tuples for the current user
	 * @param buddy_fingerprints the list of fingerprint tuples for the buddy list to upload
	 * @param send_contacts If all contacts shall be sent to the server
	 * @return If fingerprints were created and sent successfully
	 */
	public boolean CreateAndSendFingerprints (ArrayList<Pair<String, String>> user_fingerprints, ArrayList<Pair<String,String>> buddy_fingerprints, boolean send_contacts, String language, String region, String timezone)
	{
		// A single static lock runs one whole create-fill-send sequence at a time.
		synchronized (lock)
		{
			boolean result = false;
			long handle = create ();
			// -1 from create means no native fingerprint was made; nothing is added and false is
			// returned.
			if (handle != -1)
			{
				// Settings and permission are set before contacts and accounts are added, and send
				// is called last, after everything is added.
				getClientSettingsServerSettings (handle);
				setContactPermission (handle, send_contacts);
				
				// Each pair is passed as phone then email to addContact, and as email then hash to
				// addGoogleAccount.
				for (Pair<String, String> buddy : buddy_fingerprints)
					addContact (handle, buddy.first, buddy.second);
				
				for (Pair<String, String> user : user_fingerprints)
				{
					addGoogleAccount (handle, user.first, user.second);
				}
				addLanguageTimezone(handle, language, region, timezone);
				result = send (handle);
			}
			return result;
		}
	}
	
	/**
	 * Creates a fingerprint in the native part
	 * @return the fingerprint's id, -1 if none has been created
	 */
	private native long create ();
	
	private native boolean send (long id);
	
	private native void getClientSettingsServerSettings (long id);
	private native void setContactPermission (long id, boolean permission);
	private native void addContact (long id, String phone, String email);
	private native void addGoogleAccount (long id, String email, String hash);
	private native void addLanguageTimezone (long id, String language, String region, String timezone);
}
