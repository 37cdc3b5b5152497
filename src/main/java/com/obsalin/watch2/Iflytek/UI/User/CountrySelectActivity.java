/*
 * Shows a country-code picker and hands the tapped country's name and dialing code back to the
 * caller as the activity result, then closes.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.ec.module.countrycodemodule.CountrySelectView;
import com.ec.module.countrycodemodule.adapter.CountryCodeAdapter;
import com.ec.module.countrycodemodule.model.CountryCode;
import com.ec.module.countrycodemodule.util.CountryCodeUtils;

/**
 * 国家代码选择activity
 */
public class CountrySelectActivity extends AppCompatActivity {

    private String tag = CountrySelectActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CountrySelectView cspv = new CountrySelectView(this);
        setContentView(cspv.getView());
        cspv.setItemClickListener(new CountryCodeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, CountryCode countryCode, int position) {
                //成功回调
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Both values go in under the keys "country" and "code", which UserLoginActivity
                // reads back with getString for its request code 101.
                bundle.putSerializable("country", countryCode.getCountryName());
                bundle.putSerializable("code", countryCode.getCountryCode());
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // The result of this lookup only feeds a debug log when it is non-null; nothing on the
        // screen depends on it.
        CountryCode countryCode = CountryCodeUtils.findCountry(getApplicationContext(), "");
        if(countryCode != null){
            Log.d(tag, "countryCode + " + countryCode.getCountryName());
        }
    }
}
