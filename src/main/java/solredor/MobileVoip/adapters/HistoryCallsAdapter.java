/*
 * Shows the call history, one row per entry with contact name, call count, number and date. When
 * the history sort setting is on, the constructor records day-group headings (today, yesterday,
 * older) in sectionTitles, keyed by row position. getView binds each row from the constructor's
 * list and looks up the optional number view by name at run time.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.sms.AppSettings;
import solredor.MobileVoip.sms.PhoneDataContract.CallLogEntry;
import solredor.MobileVoip.ui.fragments.tabcontrol.TabBaseFragment;
import solredor.VoipStunt.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class HistoryCallsAdapter extends ArrayAdapter {

    /**
     * Taken from the fragment's activity in the constructor, so the fragment must be attached to
     * an activity when the adapter is built.
     */
    private MobileVoipApplication app;
    private SparseArray<String> sectionTitles = new SparseArray<>();
    private Context context;
    private TabBaseFragment fragment;
    private List<CallLogEntry> calls;
    private int rowLayout;

    @Override
    public Object getItem(int position) {
        return getCall(position);
    }

    //region constructor
    public HistoryCallsAdapter(Context context, int rowLayout, List<CallLogEntry> calls, TabBaseFragment fragment) {
        super(context, rowLayout, calls);
        this.rowLayout = rowLayout;
        this.calls = calls;
        this.context = context;
        this.fragment = fragment;
        app = (MobileVoipApplication) this.fragment.getActivity().getApplication();

        if (app.storageManager.isEnabled(AppSettings.SettingKey.sort_history)) {   // Build the day section headers
            GregorianCalendar calendarToday = new GregorianCalendar();
            // Encodes a day as year*10000 + month*100 + day, using Calendar's zero-based month.
            // Because month is under 12 and day under 100, each day gets a distinct number; month
            // index 2 and day 5 give low digits 205. Yesterday is read after add(DATE, -1), which
            // rolls back across months and years.
            int today = calendarToday.get(Calendar.YEAR) * 10000 + calendarToday.get(Calendar.MONTH) * 100 + calendarToday.get(Calendar.DATE);
            calendarToday.add(Calendar.DATE, -1);
            int yesterday = calendarToday.get(Calendar.YEAR) * 10000 + calendarToday.get(Calendar.MONTH) * 100 + calendarToday.get(Calendar.DATE);

            // Each heading goes on the first matching row only, so in a newest-first list the
            // headings mark where each group starts.
            boolean todaySet = false;
            boolean yesterdaySet = false;
            int index = 0;
            // Search for relevant sections
            for (CallLogEntry item : calls) {
                // Entries with a null value or date get no heading but still advance index, which
                // keeps keys equal to row positions.
                if (item != null && item.date != null) {
                    int year = item.date.get(Calendar.YEAR);
                    int month = item.date.get(Calendar.MONTH);
                    int day = item.date.get(Calendar.DAY_OF_MONTH);
                    int calldate = year * 10000 + month * 100 + day;
                    // Is the call from today?
                    if (calldate == today) {
                        if (!todaySet) {
                            sectionTitles.put(index, this.fragment.getAppResources().getString(R.string.HistoryActivity_today));
                            todaySet = true;
                        }
                    }
                    else if (calldate == yesterday) { // Is the call from yesterday?
                        if (!yesterdaySet) {
                            sectionTitles.put(index, this.fragment.getAppResources().getString(R.string.HistoryActivity_yesterday));
                            yesterdaySet = true;
                        }
                    } else {    // The call is older
                        // The first call older than yesterday gets this heading and the walk stops
                        // there, so later rows are never examined.
                        sectionTitles.put(index, this.fragment.getAppResources().getString(R.string.HistoryActivity_older));
                        break;
                    }
                }
                index++;
            }
        }
    }
    //endregion

    //region Overrides
    @Override
    public int getCount() {
        return calls == null ? 0 : calls.size();
    }

    public CallLogEntry getCall(int position) {
        return calls == null ? null : calls.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(rowLayout, parent, false);
        }
        final CallLogEntry call = getCall(position);
        if (call != null) {
            TextView contactView = (TextView) convertView.findViewById(R.id.history_calls_row_textview_contact);
            TextView dateView = (TextView) convertView.findViewById(R.id.history_calls_row_textview_date);

            TextView numberView = null;
            // getIdentifier returns 0 when the resources have no such id, and then the number line
            // is skipped.
            int numberId = fragment.getAppResources().getIdentifier("history_calls_row_textview_number", "id", app.getPackageName());
            if (numberId != 0) {
                numberView = (TextView) convertView.findViewById(numberId);
            }
            // A grouped entry shows its count after the name: "Ann" with count 3 becomes "Ann
            // (3)".
            if (call.count > 1)
                contactView.setText(String.format("%s (%d)", call.name, call.count));
            else
                contactView.setText(call.name);
            if (numberView != null) {
                numberView.setText(call.number);

                // The number is hidden when the name equals the number or is the literal
                // "Private".
                if (call.name.compareTo(call.number) != 0 && call.name.compareTo("Private") != 0)
                    numberView.setVisibility(View.VISIBLE);
                else
                    numberView.setVisibility(View.GONE);
            }
            // Medium date style with short time style, in the default locale.
            DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
            dateView.setText(dateFormat.format(call.date.getTime()));
        }
        return convertView;
    }
    // endregion
}
