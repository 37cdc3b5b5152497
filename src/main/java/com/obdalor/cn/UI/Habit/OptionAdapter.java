/*
 * Lists the label options from HabitResources.labelResIds, each with the same icon, and shows a
 * check mark on the one whose localized text equals selectedOption. The selection is kept as text
 * rather than as a position. getOption turns a tapped position into text a caller can pass to
 * setSelectedOption, and hasSelectedOption tells whether the current text matches any option. Row
 * clicks go to itemClickListener, which must be set before rows are created.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;

public class OptionAdapter extends RecyclerView.Adapter {
    private Context context;
    private int[] optionIds;
    /**
     * The constructor keeps this empty default when given null. A value that matches no option
     * leaves every row unchecked.
     */
    private String selectedOption = "";
    private OnItemClickListener itemClickListener;

    public OptionAdapter(Context context, String selectedOption) {
        this.context = context;
        if(selectedOption != null) {
            this.selectedOption = selectedOption;
        }

        // Uses the same array as HabitResources, so the options follow that array's order.
        this.optionIds = HabitResources.labelResIds;
    }

    public OptionAdapter.OptionHolder createHolder(ViewGroup parent, int viewType) {
        return new OptionAdapter.OptionHolder(LayoutInflater.from(parent.getContext()).inflate(2131493002, parent, false));
    }

    public void bindHolder(OptionAdapter.OptionHolder holder, int position) {
        // This local shadows the field: it holds this row's text, which is compared with the field
        // below.
        String selectedOption = this.context.getString(this.optionIds[position]);
        // setText with a resource ID, so the label follows the current locale.
        holder.labelView.setText(this.optionIds[position]);
        holder.iconView.setImageResource(2131231088);
        if(selectedOption.equals(this.selectedOption)) {
            holder.checkView.setVisibility(View.VISIBLE);
        } else {
            holder.checkView.setVisibility(View.GONE);
        }

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Does not notify, so the caller must refresh the list for the check mark to move.
     */
    public void setSelectedOption(String selectedOption) {
        this.selectedOption = selectedOption;
    }

    public String getOption(int position) {
        // Positions at or past the end return an empty string instead of throwing.
        return this.optionIds.length > position?this.context.getString(this.optionIds[position]):"";
    }

    @Override
    public int getItemCount() {
        return this.optionIds.length;
    }

    public boolean hasSelectedOption() {
        // An empty option array returns false without looping.
        if(this.optionIds != null && this.optionIds.length > 0) {
            for(int id : this.optionIds) {
                if(this.context.getString(id).equals(this.selectedOption)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindHolder((OptionAdapter.OptionHolder)holder, position);
    }

    protected class OptionHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        ImageView checkView;
        TextView labelView;

        public OptionHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView)itemView.findViewById(R.id.simple_category_icon);
            this.checkView = (ImageView)itemView.findViewById(R.id.simple_category_check);
            this.labelView = (TextView)itemView.findViewById(R.id.simple_category_label);
            if(OptionAdapter.this.itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OptionAdapter.this.itemClickListener.onItemClick(v, OptionAdapter.OptionHolder.this.getAdapterPosition());
                    }
                });
            }

        }
    }
}
