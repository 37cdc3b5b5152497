/*
 * Shows a list of strings with radio-style buttons where at most one row is selected at a time.
 * Tapping a row other than the selected one moves the selection and rebinds both rows. Tapping the
 * selected row changes nothing, so the selection cannot be cleared by touch. The initial index
 * comes from the constructor and can be read back with getSelectedPosition.
 */
package com.obdalor.cn.UI.Shared;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdalor.cn.R;

import java.util.List;

public class SingleChoiceAdapter extends RecyclerView.Adapter<SingleChoiceAdapter.ChoiceViewHolder> {

    private List<String> items;
    /**
     * -1 means the shared singlechoice layout is inflated in onCreateViewHolder.
     */
    private int layoutResId = -1;
    private Context context;
    private int selectedPosition;

    public class ChoiceViewHolder extends RecyclerView.ViewHolder
    {
        TextView label;
        CheckBox checkBox;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = getAdapterPosition();
                    // Ignores clicks on rows whose position is NO_POSITION (-1) or past the end.
                    if (pos < 0 || pos >= getItemCount()) return;
                    if (pos != selectedPosition) {
                        int old = selectedPosition;
                        selectedPosition = pos;
                        // Both rows must be rebound: the old one to clear its button and the new
                        // one to check it.
                        notifyItemChanged(old);
                        notifyItemChanged(selectedPosition);
                    }
                }
            });

            label = (TextView) itemView.findViewById(R.id.text1);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkBox.setButtonDrawable(R.drawable.abc_btn_radio_material);
        }

    }

    public SingleChoiceAdapter(Context context, List<String> items, int selected) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selected;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Only stores the index, so rows already bound keep their state until the caller notifies the
     * adapter.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (layoutResId != -1)
        {
            return new ChoiceViewHolder(LayoutInflater.from(context)
                    .inflate(layoutResId, parent, false));
        } else {
            ChoiceViewHolder holder = new ChoiceViewHolder(LayoutInflater.from(context)
                    .inflate(R.layout.singlechoice, parent, false));
            return holder;
        }
    }

    @Override
    public void onBindViewHolder(ChoiceViewHolder holder, int position) {
        String item = items.get(position);
        holder.label.setText(item);
        // An initial value that matches no position, such as -1, leaves every button unchecked.
        holder.checkBox.setChecked(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        if (items != null)
            return items.size();
        else return 0;
    }
}
