/*
 * Declares a phone data source that receives avatar loading results and call log updates. It
 * reports roaming status and SIM country and network codes, and stores or updates SMS records.
 * CallLogEntry groups calls for one number with a count, first and last date, and the types seen.
 */
package solredor.MobileVoip.sms;

import android.graphics.Bitmap;
import android.util.SparseIntArray;

import java.util.Calendar;

import shared.MobileVoip.CallLogManager;
import shared.contactcache.Contact;

public interface PhoneDataContract extends EventQueue.AvatarListener, CallLogManager.CallLogListener
{
    public enum ContactFilterType
    {
        Favorites,

        Phone,

        Voip,

        All
    }

    public enum ResolveState
    {
        Idle(0x00),
        Resolving(0x01),
        Resolved(0x02);

        private final int value;

        private ResolveState(int value) { this.value = value; }
    }

    public class CallLogEntry
    {
        /**
         * Keys are int positions and values call types; the constructor stores the first type
         * under key count.
         */
        public SparseIntArray types = new SparseIntArray();

        public String number;
        public String name;
        public Calendar date;
        public Calendar lastDate;
        public int count;
        public Bitmap avatar;
        /**
         * Stays Unknown unless changed after construction.
         */
        public Contact.ContactKind kind = Contact.ContactKind.Unknown;

        /**
         * The count starts at 1 and lastDate equals date; the type is stored in types under
         * key count, i.e. key 1, so a null type throws NullPointerException on unboxing.
         */
        CallLogEntry(String number, String name, Calendar date, Integer type, Bitmap avatar) {
            this.number = number;
            this.name = name;
            this.date = date;
            // date and lastDate hold the same Calendar reference, so changing that object through
            // one field changes what the other sees.
            this.lastDate = date;
            this.count = 1;
            types.put(count, type);
            this.avatar = avatar;
        }
    }

    public enum RoamingStatus {
        roaming, not_roaming, no_mobile_network, no_valid_Operator
    }
    public RoamingStatus getNetworkStatus();

    public int getSimMcc();

    public int getSimMnc();

    public void insertSms(SmsStorage.SmsMessage2 smsRecord);

    public void updateSms(SmsStorage.SmsMessage2 smsRecord);

    public int getSimCountryNumber();
}
