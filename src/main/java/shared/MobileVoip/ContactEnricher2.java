/*
 * Returns a ContactEnricher only when the contact_enrichment setting is enabled and the API level
 * is at least 5, and a NoOpContactEnricher otherwise. The given Context is cast to
 * MobileApplication to read that setting.
 */
package shared.MobileVoip;

import android.content.Context;
import android.os.Build;

import solredor.MobileVoip.sms.AppSettings;

public abstract class ContactEnricher2
{
	public static ContactEnricher2 create(Context context) {
		// check if contact enrichment should be enabled
		MobileApplication app = (MobileApplication) context;
		ContactEnricher2 contactEnricher;
		if( app.storageManager.isEnabled(AppSettings.SettingKey.contact_enrichment) 
			&& Build.VERSION.SDK_INT >= 5 ) {
			contactEnricher = new ContactEnricher();
		} else {
			// create no-op instance
			contactEnricher = new NoOpContactEnricher();
		}
		
		return contactEnricher;
	}

	public abstract void requestUpdate();

	public abstract void attach(Context context);

	public abstract void cancel();

	public abstract void block();

	public abstract void unblock();
}
