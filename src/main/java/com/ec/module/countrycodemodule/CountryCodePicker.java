/*
 * Builds a country code picker view. The constructor inflates the dialog layout, wires up the
 * list, search box and no-result text, then loads countries in a background task. When loading
 * finishes, a CountryAdapter is built over the list and attached, and it takes whatever click
 * listener has been set by then.
 */
package com.ec.module.countrycodemodule;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.ec.module.countrycodemodule.adapter.CountryAdapter;
import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;

import java.util.List;

public class CountryCodePicker extends BaseLayoutHolder {
    private RecyclerView countryList;
    private EditText searchEdit;
    private TextView noResultText;
    private CountryAdapter adapter;
    private CountryAdapter.OnItemClickListener listener;

    public CountryCodePicker(Activity activity) {
        // Inflate must come before initViews, since findView throws until the root view exists;
        // loading starts last so the views it fills are ready.
        super(activity);
        inflate(R.layout.ec_cc_layout_picker_dialog);
        initViews();
        initListeners();
        loadCountries();
    }

    private void initViews() {
        countryList = (RecyclerView) findView(R.id.rv1);
        LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        layout.setOrientation(LinearLayoutManager.VERTICAL);
        countryList.setLayoutManager(layout);
        searchEdit = (EditText) findView(R.id.search_et);
        noResultText = (TextView) findView(R.id.no_result_tv);
    }

    private void initListeners() {

    }

    /**
     * Loads the list of countries on a background thread
     */
    private void loadCountries() {
        new LoadCountriesTask().execute();
    }

    public void setListener(CountryAdapter.OnItemClickListener listener) {
        // The listener is kept in a field so that an adapter created later by the load task picks
        // it up; if the adapter already exists, it is updated at once.
        this.listener = listener;
        if (adapter != null)
            adapter.setOnItemClickListener(this.listener);
    }

    private class LoadCountriesTask extends AsyncTask<Void, Void, List<Country>> {


        @Override
        protected List<Country> doInBackground(Void... params) {
            // Runs off the main thread; onPostExecute then runs on the main thread, where views
            // may be touched.
            return loadCountryList(params);
        }

        @Override
        protected void onPostExecute(List<Country> countries) {
            onCountriesLoaded(countries);
        }


        protected List<Country> loadCountryList(Void... params) {
            return CountryCodeHelper.load(getActivity());
        }


        protected void onCountriesLoaded(List<Country> countries) {
            adapter = new CountryAdapter(getActivity(), searchEdit, noResultText, countries);
            adapter.setOnItemClickListener(listener);
            countryList.setAdapter(adapter);
        }

    }
}
