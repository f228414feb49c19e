/*
 * Declares a store of contact records that notifies registered listeners when it changes, plus the
 * value types it works with. A Record is built from parallel phone and type arrays, with the same
 * parameters add takes. It offers a display name and a keypad-digit form of that name. NumberEntry
 * tags each number with a type, ContactInfo carries one contact with its pictures, and AvatarTask
 * and AvatarListener describe keyed avatar loading and its result callback.
 */
package solredor.MobileVoip.sms;

import android.graphics.Bitmap;
import android.telephony.PhoneNumberUtils;

public interface EventQueue {

    public static class Record {
        /**
         * phoneCount fixes the array length. phones and types must each hold at least phoneCount
         * elements or an ArrayIndexOutOfBoundsException is thrown, and extra elements are ignored.
         * A count of 0 gives an empty array and a negative one throws NegativeArraySizeException.
         */
        public Record(String FirstName, String LastName, String Nickname, String Organisation, int phoneCount, String[] phones, int[] types) {
            firstName = FirstName;
            lastName = LastName;
            nickname = Nickname;
            organization = Organisation;
            phoneNumbers = new NumberEntry[phoneCount];
            for(int i = 0; i < phoneCount; ++i)
                phoneNumbers[i] = new NumberEntry(phones[i], types[i]);
        }

        /**
         * Joins the non-empty name parts with single spaces, leaving organization out. Without a
         * first name the result starts with a space, e.g. last name Smith alone gives " Smith",
         * while first Ann with nickname Jo gives "Ann Jo". All parts missing gives "".
         */
        public String getDisplayName() {
            String displayName = "";
            if(firstName != null && !firstName.isEmpty())
                displayName = displayName + firstName;

            if(lastName != null && !lastName.isEmpty())
                displayName = displayName + " " + lastName;

            if(nickname != null && !nickname.isEmpty())
                displayName = displayName + " " + nickname;

            return displayName;
        }

        /**
         * Builds the same string as getDisplayName and converts its letters to phone keypad
         * digits, so "Ann Lee" becomes "266 533" and then "266533".
         */
        public String getKeypadNumber() {
            String displayName = "";
            if(firstName != null && !firstName.isEmpty())
                displayName = displayName + firstName;

            if(lastName != null && !lastName.isEmpty())
                displayName = displayName + " " + lastName;

            if(nickname != null && !nickname.isEmpty())
                displayName = displayName + " " + nickname;

            final String digitNumber = PhoneNumberUtils.convertKeypadLettersToDigits(displayName);
            // Only a non-empty result is stripped to digits; spaces and any other characters the
            // conversion kept are removed. An empty name comes back as "" unchanged.
            if(digitNumber != null && !digitNumber.isEmpty())
                return digitNumber.replaceAll("[^0-9]", "");
            else
              return digitNumber;
        }

        public String firstName;
        public String lastName;
        public String nickname;
        public String organization;
        public NumberEntry[] phoneNumbers;

        public static class NumberEntry {
            public NumberEntry(String Number, int Type) {
                number = Number;
                type = NumberType.fromValue(Type);
            }

            public enum NumberType {
                Unspecified(0),
                Home(1),
                Office(2),
                Mobile(3);

                private final int value;

                private NumberType(int value) { this.value = value; }

                /**
                 * Any value other than 0 to 3, such as 7 or -1, yields Unspecified instead of
                 * throwing.
                 */
                public static NumberType fromValue(int type) {
                    NumberType result = NumberType.Unspecified;

                    switch(type) {
                        case 0: result = NumberType.Unspecified; break;
                        case 1: result = NumberType.Home; break;
                        case 2: result = NumberType.Office; break;
                        case 3: result = NumberType.Mobile; break;
                    }

                    return result;
                }
            }

            public String number; //!< the full telephone number
            public NumberType type; //!< the type of this number. e.g. Mobile, Office
        }
    }

    public static enum Filter {
        All(0x00),
        OnlyLocal(0x01),
        OnlyLabel(0x02);
        private final int value;
        Filter(int value) { this.value = value; }
    }

    /**
     * The changed queue is passed in, so one listener can tell several queues apart.
     */
    public interface Listener {
        void onChanged(EventQueue queue);
    }

    /** Parameters describing avatar picture loading task */
    public interface AvatarTask extends Runnable {
        String getKey();
    };

    public class ContactInfo {
        public ContactInfo(String id, String name, String phoneNumber, String label, Bitmap picture, Bitmap thumbnail) {
            this.id = id;
            this.name = name;
            this.phoneNumber = phoneNumber;
            this.label = label;
            this.picture = picture;
            this.thumbnail = thumbnail;
        }

        public String id;
        public String name;
        public String phoneNumber;
        public String label;
        public Bitmap picture;
        public Bitmap thumbnail;

        @Override
        public String toString() {
            // Omits label and thumbnail, and prints picture through Bitmap's own toString.
            return String.format("Id=%s, Name=%s, PhoneNumber=%s, Picture=%s", id, name, phoneNumber, picture);
        }
    }

    /** Observer of avatar picture loading */
    public interface AvatarListener {
        void onAvatarLoaded(EventQueue.AvatarTask task, ContactInfo[] infos);
    }


    public void addListener(Listener listener);
    public void removeListener(Listener listener);
    public void clear();
    public void add(String FirstName, String LastName, String Nickname, String Organisation, int phoneCount, String[] phones, int[] types);
    public Record[] getRecords();
}
