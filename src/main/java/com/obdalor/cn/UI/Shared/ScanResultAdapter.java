/*
 * Lists Wi-Fi scan results as rows showing each network's SSID. Each new row gets the theme's
 * selectable item background so touches give visual feedback. Each bind attaches a click handler
 * that passes that row's ScanResult and view to the listener.
 */
package com.obdalor.cn.UI.Shared;

import android.net.wifi.ScanResult;
import android.support.design.R;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.UI.NetworkCommunication.ScanResultClickListener;

import java.util.List;

public class ScanResultAdapter extends RecyclerView.Adapter<ScanResultAdapter.ScanResultViewHolder> {
    private List<ScanResult> scanResults;
    private ScanResultClickListener listener;

    protected class ScanResultViewHolder extends RecyclerView.ViewHolder{

        private final TextView ssidText;

        public ScanResultViewHolder(View itemView) {
            super(itemView);
            // The app's R is written out in full because R in this file is imported from the
            // design support library.
            ssidText = (TextView) itemView.findViewById(com.obdalor.cn.R.id.text2);
        }


    }
    public ScanResultAdapter(List<ScanResult> scanResults, ScanResultClickListener listener) {
        // The list is kept as passed, so later changes to it need a notify call before they
        // appear.
        this.scanResults = scanResults;
        this.listener = listener;
    }

    @Override
    public ScanResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = (View) LayoutInflater.from(parent.getContext())
                .inflate(com.obdalor.cn.R.layout.scan_result_item, parent, false);
        // get the background
        TypedValue outValue = new TypedValue();
        // get selectableItemBackground from the theme
        parent.getContext().getTheme().resolveAttribute(android.support.design.R.attr.selectableItemBackground, outValue, true);
        // set it as ripple background
        v.setBackgroundResource(outValue.resourceId);

        // set view to the vh
        ScanResultViewHolder vh = new ScanResultViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ScanResultViewHolder holder, int position) {
        // get the scan result object
        final ScanResult result = scanResults.get(position);

        // show the SSID
        holder.ssidText.setText(result.SSID);

        // set the tag with the position
        holder.itemView.setTag(position);

        // A new handler is set on every bind and captures this bind's result, so a recycled row
        // always reports the network it currently shows. A null listener makes clicks do nothing.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(result, v);
                }

            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty.
        if (scanResults == null) return 0;
        return scanResults.size();
    }
}
