package solredor.MobileVoip.tasks;

import GarleLin.ConfigurationStorage.ConfigurationStorageKeys;

import android.os.AsyncTask;

import shared.MobileVoip.EventLog2;
import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.logging.Logger;
import solredor.MobileVoip.logging.Trace;

/**
 * The domain-front diagnostics started after each logon: reads whether domain fronting is allowed
 * and, when the "DomainFrontingLogging" setting is 1, records that state in the event log. Runs
 * off the UI thread; the result is whether domain fronting is allowed.
 */
public class InitTask extends AsyncTask<Void, Void, Boolean> {

    private final MobileApplication application;

    public InitTask(MobileApplication application) {
        this.application = application;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // As in CGarleLin, only the exact value 1 switches a setting on.
        boolean allowed = application.configurationStore.getInt(ConfigurationStorageKeys.KEY_DOMAINFRONTING_ALLOW, 0) == 1;
        boolean logging = application.configurationStore.getInt(ConfigurationStorageKeys.KEY_DOMAINFRONTING_LOGGING, 0) == 1;
        Trace.log(this, "DomainFrontDiagnostics -> allowed: %b, logging: %b", allowed, logging);
        if (logging) {
            EventLog2.INSTANCE.log(EventLog2.EventType.Connectivity, "Domain fronting " + (allowed ? "allowed" : "not allowed"));
        }
        Logger.debug("MobileVoip", "[" + getClass().getName() + "] DomainFrontDiagnostics -> allowed: " + allowed);
        return allowed;
    }
}
