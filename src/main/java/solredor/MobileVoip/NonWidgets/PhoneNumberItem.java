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
        return this.compareByLabel((PhoneNumberItem) another);
    }


    public PhoneNumberItem(String number, String label) {
        this.number = number;
        this.label = label;
    }

    public int compareByLabel(PhoneNumberItem other) {
        // A null label or number sorts before a non-null one.
        int ret = 1;
        boolean sameLabel = this.label == null ? other.label == null
                : other.label != null && this.label.toLowerCase().compareTo(other.label.toLowerCase()) == 0;
        if (sameLabel) {
            if (other != null && other.number != null) {
                if (number == null) {
                    // With equal labels, a missing number on this side sorts first.
                    ret = -1;
                } else {
                    ret = this.number.toLowerCase().compareTo(other.number.toLowerCase());
                }
            } else if (number == null) {
                ret = 0;
            }

        } else {
            if (this.label != null && other.label != null) {
                ret = this.label.toLowerCase().compareTo(other.label.toLowerCase());
            } else {
                ret = this.label == null ? -1 : 1;
            }
        }
        return ret;
    }
}
