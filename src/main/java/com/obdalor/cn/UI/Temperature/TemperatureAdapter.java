/*
 * Shows a list of TemperatureEntity readings in a RecyclerView, one row per reading with the value
 * in °C, an icon chosen by comparing the value with TemperatureActivity.warnThreshold, and a
 * formatted time. onCreateViewHolder and onBindViewHolder only delegate to typed helpers that
 * inflate the row layout and fill a TemperatureViewHolder. The list is held by reference, and
 * setTemperatures swaps it without notifying the RecyclerView, so a notify call has to follow.
 */
package com.obdalor.cn.UI.Temperature;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class TemperatureAdapter extends RecyclerView.Adapter {

    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private Context context;
    /**
     * May be null; getItemCount then reports zero rows, so no bind is attempted.
     */
    private List<TemperatureEntity> temperatures;

    public TemperatureAdapter(Context context, List<TemperatureEntity> temperatures) {
        this.context = context;
        this.temperatures = temperatures;
    }

    /**
     * Replaces the backing list only. No notify call happens here, so rows on screen stay as they
     * were until a notify method is called.
     */
    public void setTemperatures(List<TemperatureEntity> temperatures) {
        this.temperatures = temperatures;
    }

    @NonNull
    public TemperatureViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(2131492910,
                parent, false);
        return new TemperatureViewHolder(itemView);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void bindTemperature(@NonNull TemperatureViewHolder holder, int position) {
        // A null entry is allowed and skips all binding, so the recycled row keeps whatever it
        // showed last.
        TemperatureEntity entity = temperatures.get(position);
        if (entity != null) {

            // Must be non-null, because the >= comparison below unboxes it.
            Float temperature = entity.getTemperature();
            holder.temperatureText.setText(temperature + "°C");
            // Readings at or above the threshold get the first icon. For example, if the threshold
            // were 37.5, then 37.5 would get it and 37.4 would get the other.
            if (temperature >= TemperatureActivity.warnThreshold) {
                holder.icon.setImageResource(2131231082);
            } else {
                holder.icon.setImageResource(2131231081);
            }
            // shift the timestamp by 8 hours (UTC+8) before formatting
            holder.timeText.setText(DateUtils.formatSeconds(
                    entity.getTimestamp() + 8 * 3600, ChatMsgInfo.TIME_SDF));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates TemperatureViewHolder
        // instances.
        bindTemperature((TemperatureViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return temperatures == null ? 0 : temperatures.size();
    }

    /**
     * Looks up the three row views once at creation, so binding does not repeat findViewById.
     */
    public class TemperatureViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView temperatureText;
        TextView timeText;

        public TemperatureViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(2131296678);
            temperatureText = itemView.findViewById(2131297150);
            timeText = itemView.findViewById(2131297149);
        }
    }

}
