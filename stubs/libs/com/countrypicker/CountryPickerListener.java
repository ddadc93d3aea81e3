// Stand-in for com.countrypicker.CountryPickerListener (not served by any registry):
// told which country was tapped in a CountryPicker.
package com.countrypicker;

public interface CountryPickerListener {
    void onSelectCountry(String name, String code);
}
