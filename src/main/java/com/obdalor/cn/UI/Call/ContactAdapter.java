/*
 * RecyclerView adapter that shows one name row per contact in the list it is given. It reads that
 * list live, so the owner refreshes the rows by changing the list and calling
 * notifyDataSetChanged.
 */
package com.obdalor.cn.UI.Call;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;

import java.util.List;

/**
 * 显示联系人名称的 RecyclerView 适配器。
 */
public class ContactAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Held by reference from the constructor, not copied, so the owner's changes show up on the
     * next bind.
     */
    private List<ContactsInfo> contacts;

    /**
     * 装载 recyclerView中 联系人的 ViewHolder。
     */
    class ContactViewHolder extends RecyclerView.ViewHolder{
        TextView nameView;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.text_view_name);
        }
    }

    /**
     * （CallMonitorActivity's） syncUserInfo -》ContactAdapter.notifyDataSetChanged -》 this.onBindViewHolder
     * @param holder
     * @param position
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder this adapter creates comes from createContactHolder.
        bindContact((ContactViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ContactViewHolder holder = null;
        holder = createContactHolder(parent,viewType);
        return holder;
    }

    public ContactAdapter(Context context, List<ContactsInfo> contacts){
        this.context = context;
        this.contacts = contacts;
    }

    /**
     * Inflates item_contact with attachToRoot false, since RecyclerView attaches the row itself;
     * viewType is ignored because there is only one row type.
     */
    public ContactViewHolder createContactHolder(ViewGroup parent, int viewType){
        return new ContactViewHolder(LayoutInflater.from(context)
                                            .inflate(R.layout.item_contact,parent,false));
    }

    /**
     * 将联系人名称设置到 holder 上，联系人为空时显示空字符串。
     * @param holder
     * @param position
     */
    public void bindContact(ContactViewHolder holder,int position){
        if(contacts.get(position) == null){
            holder.nameView.setText("");
        }else{
            String nameStr = contacts.get(position).getName();
            holder.nameView.setText(nameStr);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so no bind is attempted.
        return contacts == null? 0:contacts.size();
    }
}
