/*
 * Shows contacts in a list with letter section headers and fast-scroll indexing, and binds one of
 * two row shapes depending on the inflated layout. The constructor may sort the list in place,
 * then walks it once to build two maps keyed by row position: sectionLabels marks the first row of
 * each run of names sharing a first letter (or the favorites header), and sectionUpperLetters
 * supplies the fast-scroll sections. getView hands a row to bindContactRow when its layout has an
 * index-letter view, otherwise to bindPredictiveRow. getSections, getPositionForSection and
 * getSectionForPosition all read values built from the same map.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import solredor.MobileVoip.NonWidgets.NotificationResources;
import solredor.MobileVoip.sms.PhoneDataContract.ContactFilterType;
import solredor.VoipStunt.R;
import shared.contactcache.Contact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactsAdapter extends ArrayAdapter implements SectionIndexer {
    /**
     * Decides how starred contacts are indexed in the constructor and how rows are bound in
     * bindContactRow.
     */
    private ContactFilterType mode;
    private Context context;
    private int rowLayout;
    private List<Contact> contacts;
    private String[] sections;

    /**
     * Both maps are LinkedHashMaps, so iteration follows insertion order, which is ascending row
     * position because index only grows; getPositionForSection and getSectionForPosition depend on
     * that order.
     */
    private HashMap<Integer, String> sectionLabels = new LinkedHashMap<>();
    /**
     * Unlike sectionLabels, this map gets an entry for every named non-starred row, not only the
     * first of each letter run, so the sections array can repeat a letter.
     */
    private HashMap<Integer, String> sectionUpperLetters = new LinkedHashMap<>();

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    //region constructor
    public ContactsAdapter(ContactFilterType mode, Context context, int rowLayout, List<Contact> contacts, boolean sortContact) {
        super(context, rowLayout, contacts);
        this.context = context;
        this.rowLayout = rowLayout;
        this.contacts = contacts;
        this.mode = mode;

        // Sorts by Contact's natural order and reorders the caller's list itself, which the
        // superclass also holds.
        if (sortContact)
            Collections.sort(this.contacts);

        // Example in the default mode with rows [starred Anna, Bob, bill, Carl]: row 0 gets the
        // favorites label and an empty section letter; row 1 gets label and letter B; row 2 gets
        // only letter B, since "b" matches "B" ignoring case; row 3 gets label and letter C. The
        // sections array is then ["", "B", "B", "C"].
        int index = 0;
        // Stays true in Favorites mode, so every starred contact is indexed by letter; in other
        // modes it turns false after the first starred contact, so only one favorites header is
        // added.
        boolean favorites = true;
        // Shared by both branches, so a letter run can carry over from a starred contact to a
        // non-starred one.
        String last = null;
        for (Contact contact : this.contacts) {
            if (!contact.isStarred()) {
                if (contact != null && contact.getName() != null && !contact.getName().isEmpty()) {
                    // The first character becomes the section key.
                    String firstLetter = contact.getName().substring(0, 1);
                    // Case-insensitive, so names starting with "a" and "A" form one run and only
                    // its first row gets a label.
                    if (last == null || last.compareToIgnoreCase(firstLetter) != 0) {
                        sectionLabels.put(index, firstLetter);
                        last = firstLetter;
                    }
                    sectionUpperLetters.put(index, firstLetter.toUpperCase());
                }
                // Index grows for every non-starred contact, even those without a name.
                index++;
            } else {
                if (favorites) {
                    switch (this.mode) {
                        case Favorites:
                            if (contact != null && contact.getName() != null) {
                                String firstLetter = contact.getName().substring(0, 1);
                                if (last == null || last.compareToIgnoreCase(firstLetter) != 0) {
                                    sectionLabels.put(index, firstLetter);
                                    last = firstLetter;
                                }
                                sectionUpperLetters.put(index, firstLetter.toUpperCase());
                            }
                            break;
                        default:
                            // The first starred contact gets the favorites text as its label and
                            // an empty section letter; bindContactRow checks for that text to show
                            // the star instead of a letter.
                            sectionLabels.put(index, this.context.getResources().getString(R.string.MultipleContactsActivity_IndexFavorites));
                            sectionUpperLetters.put(index, "");
                            favorites = false;
                            break;
                    }
                }
                index++;
            }
        }
        sections = new String[sectionUpperLetters.size()];
        sectionUpperLetters.values().toArray(sections);
    }
    //endregion

    public ContactFilterType getMode() {
        return this.mode;
    }

    //region Overrides
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With an empty list the recycled view, possibly null, is returned unchanged.
        if (getCount() > 0) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(rowLayout, parent, false);
            }

            // Only the contact-list row layout has an index-letter view, so its absence selects
            // the predictive row binding.
            TextView tv = (TextView) convertView.findViewById(R.id.TextViewContactIndexLetter);
            if (tv != null)
                bindContactRow(convertView, position);
            else
                bindPredictiveRow(convertView, position);
        }
        return convertView;
    }

    /**
     * The avatar is loaded once per contact. When no thumbnail is cached, the photo is fetched by
     * lookup key and stored on the contact, so later binds reuse it. With no photo, a tinted
     * placeholder is shown and nothing is cached, so the load runs again on the next bind.
     */
    private void bindContactRow(View convertView, int position) {
        NotificationResources notRes = NotificationResources.getInstance();
        TextView contactName = (TextView) convertView.findViewById(R.id.TextViewContactName);
        TextView indexName = (TextView) convertView.findViewById(R.id.TextViewContactIndexLetter);
        ImageView contactAvatar = (ImageView) convertView.findViewById(R.id.ImageContactAvatar);
        View contactLine = convertView.findViewById(R.id.ContactLine);
        ImageView fav = (ImageView) convertView.findViewById(R.id.ImageFavorite);

        Contact contact = getContact(position);
        if (contact != null) {
            contactName.setText(contact.getName());
            switch (mode) {
                case Favorites:
                    contactAvatar.setVisibility(View.VISIBLE);
                    if (!contact.hasThumbnail()) {
                        Bitmap bmp = notRes.loadContactPhoto(contact.getLookupKey());
                        if (bmp != null) {
                            contactAvatar.clearColorFilter();
                            contactAvatar.setImageBitmap(bmp);
                            contact.setThumbnail(bmp);
                        } else {
                            contactAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                            contactAvatar.setColorFilter(ContextCompat.getColor(this.context, R.color.PlaceholderAvatar));
                        }
                    }
                    else {
                        contactAvatar.clearColorFilter();
                        contactAvatar.setImageBitmap(contact.getThumbnail());
                    }
                    // Only rows that start a letter run show the upper-cased letter and divider
                    // line; other rows hide both, which also clears what a recycled view showed.
                    if (sectionLabels.containsKey((Integer)position) && sectionLabels.get((Integer)position) != null) {
                        indexName.setVisibility(View.VISIBLE);
                        contactLine.setVisibility(View.VISIBLE);
                        indexName.setText(sectionLabels.get((Integer) position).toUpperCase());
                    }
                    else {
                        indexName.setVisibility(View.GONE);
                        contactLine.setVisibility(View.GONE);
                    }
                    break;
                default:
                    if (!contact.hasThumbnail()) {
                        Bitmap bmp = notRes.loadContactPhoto(contact.getLookupKey());
                        if (bmp != null) {
                            contactAvatar.clearColorFilter();
                            contactAvatar.setImageBitmap(bmp);
                            contact.setThumbnail(bmp);
                        } else {
                            contactAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                            contactAvatar.setColorFilter(ContextCompat.getColor(this.context, R.color.PlaceholderAvatar));
                        }
                    } else {
                        contactAvatar.clearColorFilter();
                        contactAvatar.setImageBitmap(contact.getThumbnail());
                    }
                    contactAvatar.setVisibility(View.VISIBLE);
                    // A label containing the favorites text marks the first starred row, which
                    // shows the star with no letter or line. Letter rows hide the star, and
                    // unlabelled rows hide all three.
                    if (sectionLabels.containsKey((Integer)position) && sectionLabels.get((Integer)position) != null){
                        if (sectionLabels.get((Integer)position).contains(context.getResources().getString(R.string.MultipleContactsActivity_IndexFavorites))) {
                            contactLine.setVisibility(View.GONE);
                            fav.setVisibility(View.VISIBLE);
                            indexName.setVisibility(View.GONE);
                        }
                        else {
                            indexName.setVisibility(View.VISIBLE);
                            contactLine.setVisibility(View.VISIBLE);
                            fav.setVisibility(View.GONE);
                            indexName.setText(sectionLabels.get((Integer) position).toUpperCase());
                        }
                    }
                    else {
                        indexName.setVisibility(View.GONE);
                        contactLine.setVisibility(View.GONE);
                        fav.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

    /**
     * Binds a suggestion row: name, first phone number, avatar with the same load-and-cache rule
     * as bindContactRow, and an optional last-call line.
     */
    private void bindPredictiveRow(View convertView, int position) {
        NotificationResources notRes = NotificationResources.getInstance();
        TextView contactName = (TextView) convertView.findViewById(R.id.TextViewContactName);
        ImageView contactAvatar = (ImageView) convertView.findViewById(R.id.ImageContactAvatar);
        TextView phoneNumber = (TextView) convertView.findViewById(R.id.TextViewPhoneNumber);
        TextView lastCall = null;
        // For any other layout lastCall stays null and the last-call steps are skipped.
        if (rowLayout == R.layout.listview_row_dialer_predictivecontact_item)
            lastCall = (TextView) convertView.findViewById(R.id.LastCall);

        Contact contact = getContact(position);
        if (contact != null) {
            contactName.setText(contact.getName());

            if (phoneNumber != null){
                ArrayList<String> numbers = contact.getNumbers();
                // With no numbers, the text view keeps whatever it showed before.
                if (numbers.size() > 0)
                    phoneNumber.setText(numbers.get(0));
            }

            if (!contact.hasThumbnail()) {
                Bitmap bmp = notRes.loadContactPhoto(contact.getLookupKey());
                if (bmp != null) {
                    contactAvatar.clearColorFilter();
                    contactAvatar.setImageBitmap(bmp);
                    contact.setThumbnail(bmp);
                } else {
                    contactAvatar.setImageResource(R.drawable.ic_contact_acount_white_96dp);
                    contactAvatar.setColorFilter(ContextCompat.getColor(this.context, R.color.PlaceholderAvatar));
                }
            }
            else {
                contactAvatar.clearColorFilter();
                contactAvatar.setImageBitmap(contact.getThumbnail());
            }
            contactAvatar.setVisibility(View.VISIBLE);
            // Shown only for a selected contact. Tablets show the contact's number and other
            // devices a fixed label; if the number is null the text is left as it was, but the
            // line still becomes visible.
            if (lastCall != null && contact.getSelected()){
                if (contact.getNumber() != null) {
                    if (context.getResources().getBoolean(R.bool.isTablet))
                        lastCall.setText(contact.getNumber());
                    else
                        lastCall.setText(context.getResources().getString(R.string.PredictiveContact_LastCall));
                }
                lastCall.setVisibility(View.VISIBLE);
            }
            else {
                if (lastCall != null)
                    lastCall.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getCount() {
        return contacts == null ? 0 : contacts.size();
    }

    public Contact getContact(int position) {
        return contacts == null ? null : contacts.get(position);
    }

    // endregion

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Sections follow the keyed rows in insertion order, so the n-th key is the row position.
        int i = 0;
        for (Integer position : sectionUpperLetters.keySet()) {
            if (i++ == sectionIndex)
                return position;
        }
        // An index past the last section falls back to the index itself.
        return sectionIndex;
    }

    @Override
    public int getSectionForPosition(int position) {
        // The section is the last keyed row at or before the position.
        int section = 0;
        int i = 0;
        // Example with keys 0, 1, 2, 3: position 2 gives section 2, and a position before the
        // first key gives section 0.
        for (Integer key : sectionUpperLetters.keySet()) {
            if (key > position)
                break;
            section = i++;
        }
        return section;
    }
}
