/*
 * Lists offline map cities in a RecyclerView, inflating item_city rows and handing each row to a
 * MapDownloadController built for that row's city. The adapter holds the list and the
 * OfflineMapManager it was given and passes the manager on to every controller it creates.
 */
package com.obdalor.cn.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obdalor.cn.R;

import java.util.List;

public class CityAdapter extends RecyclerView.Adapter<CityAdapter.CityViewHolder>
{
    private Context context;
    private List<OfflineMapCity> cities;
    private OfflineMapManager offlineManager;

    public CityAdapter(Context context, List<OfflineMapCity> cities, OfflineMapManager offlineManager)
    {
        this.context = context;
        this.cities = cities;
        this.offlineManager = offlineManager;
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflates with attachToRoot false so the RecyclerView, not the inflater, adds the row to
        // its parent.
        return new CityViewHolder(LayoutInflater.from(context).inflate(R.layout.item_city, parent, false));
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position)
    {
        // Null entries are skipped, so no controller is bound for that row. A new controller is
        // made on every bind, so a recycled holder drops the one from its previous city and gets
        // one tied to this city.
        OfflineMapCity city = cities.get(position);
        if (city != null)
        {
            holder.downloader = new MapDownloadController(context, offlineManager, holder);
            holder.downloader.bindCity(city);
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so the RecyclerView shows no rows instead of failing.
        return cities == null ? 0 : cities.size();
    }

    public void setCities(List<OfflineMapCity> list)
    {
        // Only swaps the reference; rows on screen change once the caller notifies the adapter,
        // for example with notifyDataSetChanged.
        cities = list;
    }

    public class CityViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Replaced on each bind with the controller for the city now shown in this row.
         */
        public MapDownloadController downloader;

        TextView nameText;
        TextView statusText;
        TextView sizeText;
        Button actionButton;
        ProgressBar progressBar;

        public CityViewHolder(View itemView)
        {
            super(itemView);

            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            statusText = (TextView) itemView.findViewById(R.id.tv_status);
            sizeText = (TextView) itemView.findViewById(R.id.tv_size);
            actionButton = (Button) itemView.findViewById(R.id.btn_download);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_download);
        }
    }
}
