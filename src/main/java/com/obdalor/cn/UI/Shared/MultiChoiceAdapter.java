/*
 * Shows a list of strings as rows with check boxes and lets the user toggle any number of them.
 * The selection is held in two lists. checkedStates has one flag per row and is what binding
 * reads. checkedPositions lists the checked indices in the order they were checked and is what
 * getCheckedPositions returns. The row click handler updates both lists together and then rebinds
 * that row.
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

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceAdapter extends RecyclerView.Adapter<MultiChoiceAdapter.CheckViewHolder> {

    private Context context;
    private List<String> items;
    /**
     * When the caller passes a list, this field holds that same list, so toggling rows also
     * changes the caller's list.
     */
    private List<Integer> checkedPositions;
    private List<Boolean> checkedStates;


    public class CheckViewHolder extends RecyclerView.ViewHolder
    {
        TextView label;
        CheckBox checkBox;

        public CheckViewHolder(final View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int pos = getAdapterPosition();
                    // getAdapterPosition returns NO_POSITION (-1) while the row is detached or
                    // waiting for an update, so such clicks are ignored.
                    if (pos < 0 || pos >= getItemCount())
                        return;
                    if (checkedStates.get(pos))
                    {
                        checkedStates.set(pos, false);
                        // indexOf turns the value into its index because remove(int) removes by
                        // index. With the list [1, 4] and pos 4, indexOf gives 1 and the list
                        // becomes [1], while remove(4) would be out of range.
                        checkedPositions.remove(checkedPositions.indexOf(pos));
                    } else {
                        checkedStates.set(pos, true);
                        checkedPositions.add(pos);
                    }
                    notifyItemChanged(pos);
                }
            });

            label = (TextView) itemView.findViewById(R.id.text1);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            checkBox.setButtonDrawable(R.drawable.abc_btn_check_material);
        }
    }

    public MultiChoiceAdapter(Context context, List<String> items, List<Integer> checkedPositions) {
        this.context = context;
        this.items = items;
        if (checkedPositions == null)
            this.checkedPositions = new ArrayList<>();
        else
            this.checkedPositions = checkedPositions;
        this.checkedStates = new ArrayList<>();
        for (String item: items)
        {
            checkedStates.add(false);
        }
        // Each initial position must be below items.size(), otherwise set throws. With three items
        // and [0, 2], the states become [true, false, true].
        for (int position: this.checkedPositions)
        {
            checkedStates.set(position, true);
        }
    }

    public List<Integer> getCheckedPositions() {
        return checkedPositions;
    }

    @Override
    public CheckViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.singlechoice, parent, false);
        CheckViewHolder holder = new CheckViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CheckViewHolder holder, int position) {
        String item = items.get(position);
        holder.label.setText(item);
        boolean checked = checkedStates.get(position);
        holder.checkBox.setChecked(checked);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
