/*
 * Token-entry field for picking a country, with a suggestion dropdown rebuilt on every text
 * change. The country list is copied once from the application's configuration store. Each change
 * then filters it by the prefix of any word in the name, or by the prefix of the code, and
 * installs a fresh CountryCodeAdapter. Loading, adapter replacement and refresh all run under the
 * CLock lock, so they do not interleave with other holders of that lock.
 */
package solredor.MobileVoip.ui.widgets;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import solredor.MobileVoip.adapters.CountryCodeAdapter;
import solredor.MobileVoip.application.MobileVoipApplication;
import solredor.MobileVoip.sms.Countries;
import solredor.MobileVoip.ui.widgets.tokenautocomplete.TokenCompleteTextView;
import solredor.VoipStunt.R;

import java.util.ArrayList;

public class CountryTextView extends TokenCompleteTextView {

    /**
     * Cached copy of the configured countries, filled lazily on the first text change and not
     * reloaded afterwards.
     */
    private ArrayList<Countries.Country> countries = null;
    /**
     * Replaced on each text change; refresh notifies whichever adapter is current.
     */
    public CountryCodeAdapter adapter = null;

    @Override
    protected View getViewForObject(Object object) {
        return createSelectedView((Countries.Country) object);
    }

    @Override
    protected Object objectFromText(String text) {
        return createCountry(text);
    }

    public CountryTextView(Context context) {
        super(context);
    }
    public CountryTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CountryTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected View createSelectedView(Countries.Country item) {
        TextView view = (TextView) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.countrylistview_selected, (ViewGroup) getParent(), false);
        view.setText(item.name);
        return view;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        ArrayList<Countries.Country> completionList = new ArrayList<Countries.Country>();

        if(countries == null) loadCountries();

        // Matching is a case-insensitive prefix match: "ki" selects "United Kingdom" through its
        // second word, and empty text lists every country.
        String filterText = text.toString();
        if (filterText != null && filterText.isEmpty() == false) {
            for (Countries.Country country: countries) {
                boolean filterCondition = false;
                String[] countryNameWords = country.name.split(" ");
                for(String word:countryNameWords){
                    if (word.toLowerCase().startsWith(filterText.toLowerCase()))
                    {
                        filterCondition = true;
                        completionList.add(country);
                        // Stops at the first matching word, so a country is added at most once.
                        break;
                    }
                }
                // fall back to matching the country code when no word of the name matched
                if(!filterCondition && country.code.toLowerCase().startsWith(filterText.toLowerCase())){
                    completionList.add(country);
                }
            }
        }else{
            completionList.addAll(countries);
        }
        if (completionList != null) {
            // Any failure while swapping the adapter is logged rather than thrown out of the
            // text-change callback.
            try {
                updateAdapter(completionList,true);
            } catch (Throwable e) {
                Log.e("EXCEPTION",e.toString());
            }
        }
    }


    protected Countries.Country createCountry(String text) {
        return new Countries.Country(text,0,null);
    }

    /**
     * Assumes the view's context is an Activity whose application is MobileVoipApplication;
     * otherwise the casts throw.
     */
    private MobileVoipApplication getApplication() {
        return (MobileVoipApplication)((Activity)getContext()).getApplication();
    }

    private void loadCountries()
    {
        CLock.getInstance().myLock();
        try{
            countries = new ArrayList<>();
            countries.addAll(getApplication().configurationStore.getCountries());
        } finally{
            CLock.getInstance().myUnlock();
        }
    }
    /**
     * The parameter shadows the cached field and holds the filtered list. The adapter is swapped
     * only while the view has a parent; a detached view keeps its old adapter and the filtered
     * list is dropped.
     */
    private void updateAdapter(ArrayList<Countries.Country> countries, boolean forced)
    {
        CLock.getInstance().myLock();
        try{
            if (getParent() != null)
            {
                if (countries!= null) {
                    adapter = new CountryCodeAdapter(getContext(), R.layout.dropdown_item, countries);
                    setAdapter(adapter);
                }else{
                    setAdapter(null);
                }
            }
        } finally{
            CLock.getInstance().myUnlock();
        }
    }
    public void refresh(){
        CLock.getInstance().myLock();
        try{
            if(adapter != null)
                adapter.notifyDataSetChanged();
        } finally{
            CLock.getInstance().myUnlock();
        }
    }
}
