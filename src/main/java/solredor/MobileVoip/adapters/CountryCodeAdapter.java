/*
 * Shows countries as rows of name and dialing code, both in the closed spinner view and in its
 * drop-down list. getView and getDropDownView inflate and bind the same layout the same way,
 * reading the constructor's list through getCountry.
 */
package solredor.MobileVoip.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solredor.MobileVoip.sms.Countries.Country;
import solredor.VoipStunt.R;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter {

    //region Members
    private TextView nameView;
    /**
     * Overwritten on every bind, so these only point at the row bound last.
     */
    private TextView codeView;
    private List<solredor.MobileVoip.sms.Countries.Country> countries;
    //endregion

    @Override
    public Object getItem(int position) {
        return getCountry(position);
    }

    //region constructor
    public CountryCodeAdapter(Context context, int resource, List countries) {
        super(context, resource, countries);
        // The raw list is stored unchecked as a Country list, so every element must be a Country
        // or the cast where getCountry's result is used fails.
        this.countries = countries;
    }
    //endregion

    //region Overrides
    @Override
    public int getCount() {
        // Has no null check, so the constructor must receive a non-null list.
        return countries.size();
    }

    public Country getCountry(int position) {
        return countries.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_row_country_item, parent, false);
        }

        final Country country = getCountry(position);
        nameView = (TextView) convertView.findViewById(R.id.country_name);
        codeView = (TextView) convertView.findViewById(R.id.country_abbrev);
        if (country != null) {
            nameView.setText(country.name);
            // The code gets a leading plus, so a code of 44 appears as "+44".
            codeView.setText("+" + country.code);
        } else {
            // A null entry blanks both fields, so a recycled row shows nothing left over.
            nameView.setText("");
            codeView.setText("");
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.listview_row_country_item, parent, false);
        }

        final Country country = getCountry(position);
        nameView = (TextView) convertView.findViewById(R.id.country_name);
        codeView = (TextView) convertView.findViewById(R.id.country_abbrev);
        if (country != null) {
            nameView.setText(country.name);
            codeView.setText("+" + country.code);
        }
        else{
            nameView.setText("");
            codeView.setText("");
        }

        return convertView;
    }
    //endregion
}
