package solredor.MobileVoip.tasks;

import GarleLin.Fingerprints.Fingerprints;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import shared.MobileVoip.MobileApplication;
import solredor.MobileVoip.logging.Logger;

/**
 * Started after each logon: builds the fingerprints of the user (the device's Google accounts)
 * and, when the contacts may be read, of the buddies (phone number and e-mail address of each
 * device contact), and hands them with language, region and time zone to the engine, which
 * creates and sends them. Runs off the UI thread; the result is true when they were sent.
 */
public class FingerprintSendTask extends AsyncTask<Void, Void, Boolean> {

    private final MobileApplication application;

    public FingerprintSendTask(MobileApplication application) {
        this.application = application;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean sendContacts = application.hasContactPermission();
        ArrayList<Pair<String, String>> user = application.getGoogleAccounts();
        ArrayList<Pair<String, String>> buddies = sendContacts ? readContacts() : new ArrayList<Pair<String, String>>();
        Locale locale = Locale.getDefault();

        boolean sent = Fingerprints.getInstance().CreateAndSendFingerprints(user, buddies, sendContacts,
                locale.getLanguage(), locale.getCountry(), TimeZone.getDefault().getID());
        Logger.info("FINGERPRINT", "[" + getClass().getName() + "] accounts: " + user.size()
                + ", contacts: " + buddies.size() + ", sent: " + sent);
        return sent;
    }

    /**
     * One (phone, e-mail) pair per phone number of a contact, with the contact's first e-mail
     * address or ""; a contact without a phone number gives ("", e-mail) per address.
     */
    private ArrayList<Pair<String, String>> readContacts() {
        Map<Long, ArrayList<String>> phones = read(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER);
        Map<Long, ArrayList<String>> emails = read(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.CommonDataKinds.Email.ADDRESS);

        ArrayList<Pair<String, String>> result = new ArrayList<Pair<String, String>>();
        for (Map.Entry<Long, ArrayList<String>> contact : phones.entrySet()) {
            ArrayList<String> mails = emails.get(contact.getKey());
            String mail = (mails == null) ? "" : mails.get(0);
            for (String phone : contact.getValue()) {
                result.add(new Pair<String, String>(phone, mail));
            }
        }
        for (Map.Entry<Long, ArrayList<String>> contact : emails.entrySet()) {
            if (!phones.containsKey(contact.getKey())) {
                for (String mail : contact.getValue()) {
                    result.add(new Pair<String, String>("", mail));
                }
            }
        }
        return result;
    }

    private Map<Long, ArrayList<String>> read(android.net.Uri uri, String idColumn, String valueColumn) {
        Map<Long, ArrayList<String>> values = new LinkedHashMap<Long, ArrayList<String>>();
        Cursor cursor = application.getContentResolver().query(uri, new String[] { idColumn, valueColumn }, null, null, null);
        if (cursor == null) {
            return values;
        }
        try {
            while (cursor.moveToNext()) {
                String value = cursor.getString(1);
                if (value == null || value.length() == 0) {
                    continue;
                }
                long id = cursor.getLong(0);
                ArrayList<String> list = values.get(id);
                if (list == null) {
                    list = new ArrayList<String>();
                    values.put(id, list);
                }
                list.add(value);
            }
        } finally {
            cursor.close();
        }
        return values;
    }
}
