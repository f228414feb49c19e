/*
 * Reads boolean settings from string resources: a key counts as enabled only when its resource
 * text is "true" in any letter case, and any other text counts as disabled.
 */
package solredor.MobileVoip.sms;

import android.content.Context;

public class ResourceSettingsStore implements AppSettings{
	
	private Context context;

	public ResourceSettingsStore(Context context)
	{
		this.context = context;
	}
	
	public boolean isEnabled(SettingKey key) 
	{
		boolean enabled = false;
		String str = context.getResources().getString(key.getValueResId());
		enabled= str.compareToIgnoreCase("true") == 0;
		return enabled;
	}

}
