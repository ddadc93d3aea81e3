// Stand-in for com.countrypicker.CountryPicker (not served by any registry): a support-library
// DialogFragment listing countries in a ListView built in code. The names and codes come from the
// app's string arrays "countries" and "country_codes" (same order), looked up by name; a tap tells
// the listener the country's name and code. The dialog stays open until the caller dismisses it.
package com.countrypicker;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class CountryPicker extends DialogFragment {
    private static final String ARG_TITLE = "title";

    private CountryPickerListener listener;

    public static CountryPicker newInstance(String title) {
        CountryPicker picker = new CountryPicker();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        picker.setArguments(args);
        return picker;
    }

    public void setListener(CountryPickerListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String packageName = getActivity().getPackageName();
        int namesId = getResources().getIdentifier("countries", "array", packageName);
        int codesId = getResources().getIdentifier("country_codes", "array", packageName);
        final String[] names = namesId != 0 ? getResources().getStringArray(namesId) : new String[0];
        final String[] codes = codesId != 0 ? getResources().getStringArray(codesId) : new String[0];

        if (getDialog() != null && getArguments() != null) {
            getDialog().setTitle(getArguments().getString(ARG_TITLE));
        }

        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    String code = position < codes.length ? codes[position] : "";
                    listener.onSelectCountry(names[position], code);
                }
            }
        });
        return list;
    }
}
