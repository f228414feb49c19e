package solredor.MobileVoip.NonWidgets;

/**
 * A phone number with its label; orders case-insensitively by label, then number.
 */
public class PhoneNumberItem implements Comparable {
    public String number;
    public String label;

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if compared with anything other than a PhoneNumberItem.
        return this.compareByName((PhoneNumberItem) another);
    }


    public PhoneNumberItem(String number, String label) {
        this.number = number;
        this.label = label;
    }

    public int compareByName(PhoneNumberItem adapter) {
        // The result stays 1 whenever a label, or the other side's number, is null.
        int ret = 1;
        if (this.label != null && adapter.label != null
                && this.label.toLowerCase().compareTo(adapter.label.toLowerCase()) == 0) {
            if (adapter != null && adapter.number != null) {
                if (number == null) {
                    // With equal labels, a missing number on this side sorts first.
                    ret = -1;
                } else {
                    ret = this.number.toLowerCase().compareTo(adapter.number.toLowerCase());
                }
            }

        } else {
            if (this.label != null && adapter.number != null && adapter.label != null) {
                ret = this.label.toLowerCase().compareTo(adapter.label.toLowerCase());
            }
        }
        return ret;
    }
}
