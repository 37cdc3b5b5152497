/*
 * Builds the country picker inside a bare activity, filters it by calling code and taps the one
 * remaining row, checking that the listener receives that country. The helper's local-country and
 * code lookups are checked separately under the en-US locale set on the class.
 */
package com.ec.module.countrycodemodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The country list picks a country. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rUS")
public class CountryCodePickerTest {

    @Test
    public void searchingACallingCodeAndTappingTheRowPicksTheCountry() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountryCodePicker picker = new CountryCodePicker(activity);
        activity.setContentView(picker.getRootView());
        final List<Country> picked = new ArrayList<>();
        picker.setListener((view, country, position) -> picked.add(country));
        RecyclerView list = (RecyclerView) picker.findView(R.id.rv1);
        // The adapter is set later, so this polls up to 200 times, idling the main looper and
        // sleeping 10 ms each round, about two seconds at most.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        ((EditText) picker.findView(R.id.search_et)).setText("+86");
        // Measured and laid out by hand at 480 by 800 so rows are created; without it
        // getChildAt(0) finds no row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("+86", ((TextView) row.findViewById(R.id.phone_code_tv)).getText().toString());
        // Clicking the row is what sends the country to the listener.
        row.performClick();

        assertEquals("China", picked.get(0).getName());
        assertEquals("cn", picked.get(0).getIsoCode());
    }

    @Test
    public void theLocalCountryIsTheLocalesAndUnknownCodesGiveNone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The locale from Config gives United States with calling code 1; an unknown code such as
        // zz gives null.
        Country local = CountryCodeHelper.getLocalCountry(activity);
        assertEquals("United States", local.getName());
        assertEquals("1", local.getCode());
        assertNull(CountryCodeHelper.getCountryByCode(activity, "zz"));
    }
}
