package solredor.MobileVoip.NonWidgets;

/**
 * Orders names case-insensitively by last name, then first name.
 */
public class CallTypeAdapter implements Comparable {
    public String firstName;
    public String lastName;

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException if compared with anything other than a CallTypeAdapter.
        return this.compareByName((CallTypeAdapter) another);
    }


    public CallTypeAdapter(String firstName, String lastName) {
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public int compareByName(CallTypeAdapter adapter) {
        // The result stays 1 whenever a last name, or the other side's first name, is null.
        int ret = 1;
        if (this.lastName != null && adapter.lastName != null
                && this.lastName.toLowerCase().compareTo(adapter.lastName.toLowerCase()) == 0) {
            if (adapter != null && adapter.firstName != null) {
                if (firstName == null) {
                    // With equal last names, a missing first name on this side sorts first.
                    ret = -1;
                } else {
                    ret = this.firstName.toLowerCase().compareTo(adapter.firstName.toLowerCase());
                }
            }

        } else {
            if (this.lastName != null && adapter.firstName != null && adapter.lastName != null) {
                ret = this.lastName.toLowerCase().compareTo(adapter.lastName.toLowerCase());
            }
        }
        return ret;
    }
}
