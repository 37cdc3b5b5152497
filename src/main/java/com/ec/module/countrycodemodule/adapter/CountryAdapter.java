/*
 * Shows a list of countries in a RecyclerView and narrows it as the user types in a search box.
 * Each text change runs filter, which normalises the query, rebuilds filteredList through
 * CountryCodeHelper.matches, toggles the no-result text and refreshes the list. bindItem and
 * getItemCount both read filteredList, so the rows match the last filter. A click on a row is
 * passed to the registered OnItemClickListener with the country and its position in the filtered
 * list.
 */
package com.ec.module.countrycodemodule.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.ec.module.countrycodemodule.R;
import com.ec.module.countrycodemodule.model.Country;
import com.ec.module.countrycodemodule.util.CountryCodeHelper;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends RecyclerView.Adapter {
    /**
     * These are the rows shown; for an empty query this is the same list object as countries, not
     * a copy.
     */
    private List<Country> filteredList = null;
    private List<Country> countries = null;
    private Context context;
    private EditText searchEdit;
    private TextView noResultText;
    private OnItemClickListener listener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((CountryViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public CountryAdapter(Context context, EditText searchEdit, TextView noResultText, List<Country> countries) {
        this.context = context;
        this.searchEdit = searchEdit;
        this.noResultText = noResultText;
        this.countries = countries;
        setupSearch();
        // An empty query returns countries itself, so every country is shown until the user types.
        filteredList = filterCountries("");
    }

    /* ------------------------------------------------------- */
    /*              Setting up the search "filter"             */
    /* ------------------------------------------------------- */

    private void setupSearch() {
        // Without a search box no watcher is added, so the list stays unfiltered and noResultText
        // is never touched.
        if (searchEdit != null) {
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (s == null)
                        filter(null);
                    else
                        filter(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            InputMethodManager imeManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imeManager != null) {
                // Forces the soft keyboard open so the user can type a search at once.
                imeManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }
    }


    private void filter(String query) {
        // A null query leaves both the current list and the no-result text as they are.
        if (query == null) return;
        // Hidden first so it only reappears when this query matches nothing; noResultText must be
        // non-null whenever a search box is given.
        noResultText.setVisibility(View.GONE);
        // Drop a leading "+" before matching
        query = query.toLowerCase();
        // For example, "+44" becomes "44", and a lone "+" becomes empty, which shows the full
        // list.
        if (query.length() > 0 && query.charAt(0) == '+')
            query = query.substring(1);
        filteredList = filterCountries(query);
        if (filteredList.size() == 0) {
            noResultText.setVisibility(View.VISIBLE);
        }
        notifyDataSetChanged();
    }

    private List<Country> filterCountries(String query) {
        // TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(query)) return countries;
        List<Country> filteredList = new ArrayList<>();
        for (Country country : countries) {
            if (CountryCodeHelper.matches(country, query)) {
                filteredList.add(country);
            }
        }
        return filteredList;
    }

    /**
     * Creates the holder for a country row
     */
    public CountryViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.ec_cc_layout_recycler_country_item, null);
        return new CountryViewHolder(view);
    }

    /**
     * Bind values to the item view
     */
    public void bindItem(CountryViewHolder holder, final int position) {
        // The country and position are captured when the row is bound, so a click reports the
        // entry from the filtered list as it was at bind time.
        final Country country = filteredList.get(position);
        holder.bind(country);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(v, country, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return filteredList.size();
    }

    class CountryViewHolder extends RecyclerView.ViewHolder {
        TextView countryNameText;
        TextView phoneCodeText;
        View dividerView;

        public CountryViewHolder(View itemView) {
            super(itemView);
            countryNameText = (TextView) itemView.findViewById(R.id.country_name_tv);
            phoneCodeText = (TextView) itemView.findViewById(R.id.phone_code_tv);
            dividerView = itemView.findViewById(R.id.divider_view);
        }

        public void bind(Country country) {
            // A null entry renders as a divider only, with both text views hidden; rows are
            // recycled, so each branch sets all three visibilities.
            if (country != null) {
                dividerView.setVisibility(View.GONE);
                countryNameText.setVisibility(View.VISIBLE);

                phoneCodeText.setVisibility(View.VISIBLE);
                // For example, name France, ISO code fr and phone code 33 show as "France (FR)"
                // and "+33".
                countryNameText.setText(country.getName() + " (" + country.getIsoCode().toUpperCase() + ")");
                String phoneCode = "+" + country.getPhoneCode();
                phoneCodeText.setText(phoneCode);
            } else {
                dividerView.setVisibility(View.VISIBLE);
                countryNameText.setVisibility(View.GONE);
                phoneCodeText.setVisibility(View.GONE);
            }
        }
    }


    /* ------------------------------------------------------- */
    /*                   Event Listeners                       */
    /* ------------------------------------------------------- */


    public interface OnItemClickListener {
        /**
         * Handles the event when a country item is selected
         */
        void onItemClick(View view, Country country, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
