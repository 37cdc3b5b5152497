/*
 * Lets the user pick a country from a CountryCodePicker whose root view becomes the whole screen,
 * and returns the choice through setResult. A tap stores the country name under "country" and its
 * code under "code" in the result extras, then finishes. UserLoginActivity reads those keys when
 * it started this screen with request code 101. Leaving without a tap sets no result data.
 */
package com.obdalor.cn.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.ec.module.countrycodemodule.CountryCodePicker;
import com.ec.module.countrycodemodule.adapter.CountryAdapter;
import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;

public class CountrySelectActivity extends AppCompatActivity {

    private String logTag = CountrySelectActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CountryCodePicker countryCodePicker = new CountryCodePicker(this);

        setContentView(countryCodePicker.getRootView());

        countryCodePicker.setListener(new CountryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Country country, int position) {
                Intent data = new Intent();
                Bundle _bundle = new Bundle();
                // The keys "country" and "code" must match what the caller reads back in
                // onActivityResult.
                _bundle.putSerializable("country", country.getName());
                _bundle.putSerializable("code", country.getCode());
                data.putExtras(_bundle);
                // RESULT_OK is what lets the caller's onActivityResult branch read these extras.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Only logs the name of the country with code "cn" when the helper finds one; the result
        // has no effect on the screen.
        Country country = CountryCodeHelper.getCountryByCode(getApplicationContext(), "cn");
        if (country != null) {
            Log.d(logTag, "countryCode + " + country.getName());
        }


    }
}
