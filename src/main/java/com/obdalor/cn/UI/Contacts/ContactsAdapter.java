/*
 * Binds a list of ContactsInfo entries to rows inflated from item_contact, showing the name, a
 * landline-formatted phone number, a head image and up to three badges. Badge visibility combines
 * each contact's authority flags with the current ProductModel from ProductUtils and, for the
 * monitor badge, the isInGermany flag of WatchApplication. The list is held by reference and
 * swapped by setContacts, which does not notify the adapter, so callers refresh it themselves. Row
 * taps are passed to the OnItemClickListener with the holder's adapter position.
 */
package com.obdalor.cn.UI.Contacts;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsInfo;
import com.obsalin.watch2.Iflytek.prefs.StringValidator;

import java.util.List;

public class ContactsAdapter extends RecyclerView.Adapter {
    private List<ContactsInfo> contacts;
    private OnItemClickListener itemClickListener;
    /**
     * Phone that gets the selected badge; it is compared with the formatted phone, and the empty
     * default marks no row.
     */
    private String selectedPhone = "";

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ContactViewHolder.
        bindContactViewHolder((ContactViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createContactViewHolder(viewGroup, viewType);
    }

    public ContactsAdapter(List<ContactsInfo> contacts) {
        this.contacts = contacts;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setContacts(List<ContactsInfo> contacts) {
        this.contacts = contacts;
    }

    public void setSelectedPhone(String phone) {
        this.selectedPhone = phone;
    }

    public ContactsInfo getContact(int adapterPosition) {
        // Returns null for a null or empty list; otherwise the position goes straight to List.get.
        if (contacts == null || contacts.isEmpty()) return null;
        return contacts.get(adapterPosition);
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows, matching the null check in getContact.
        return contacts == null ? 0 : contacts.size();
    }

    public ContactViewHolder createContactViewHolder(ViewGroup viewGroup, int i) {
        return new ContactViewHolder(LayoutInflater.from(
                viewGroup.getContext()).inflate(R.layout.item_contact, viewGroup, false));
    }

    public void bindContactViewHolder(ContactViewHolder holder, int position) {
        ContactsInfo contact = contacts.get(position);
        // Null names and phones are set to empty text explicitly because holders are recycled and
        // would otherwise keep a previous contact's text.
        if (contact.getName() != null) holder.nameText.setText(contact.getName());
        else holder.nameText.setText("");
        if (contact.getPhone() != null) {
            String phone = StringValidator.formatLandline(contact.getPhone());
            holder.phoneText.setText(phone);

            // The match uses the formatted number, so setSelectedPhone needs a value in the same
            // form that formatLandline produces.
            if (!selectedPhone.isEmpty() && selectedPhone.equals(phone)) {
                holder.selectedBadge.setVisibility(View.VISIBLE);
            } else {
                holder.selectedBadge.setVisibility(View.GONE);
            }
        } else holder.phoneText.setText("");

        ProductModel productModel = ProductUtils.getCurrentProductModel();
        // The emergency badge needs the emergency flag, a known product model and a product
        // without a robot; a null model hides it.
        if (contact.isHaveAuthorityEmergency() && productModel != null && !productModel.isHasRobot()) {
            holder.emergencyBadge.setVisibility(View.VISIBLE);
        } else {
            holder.emergencyBadge.setVisibility(View.GONE);
        }

        // The monitor badge needs the monitor flag, a single-listening product and isInGermany
        // false.
        if (contact.isHaveAuthorityMonitor() && productModel != null && productModel.isSingleListening()
                && !WatchApplication.getInstance().isInGermany()) {
            holder.monitorBadge.setVisibility(View.VISIBLE);
        } else {
            holder.monitorBadge.setVisibility(View.GONE);
        }

        // A robot product hides the monitor badge even if the check above showed it.
        if (productModel != null && productModel.isHasRobot()) {
            holder.monitorBadge.setVisibility(View.GONE);
        }

        // Reset to the default image first so a recycled row without a URL does not keep the
        // previous contact's picture; Glide replaces it when a URL exists, caching the source data
        // on disk.
        holder.headImage.setImageResource(R.drawable.watch_head_img_default_icon);
        if (!TextUtils.isEmpty(contact.getHeadImageUrl())) {
            GlideImageLoader
                    .with(holder.itemView.getContext())
                    .load(contact.getHeadImageUrl())
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .placeholder(R.drawable.watch_head_img_default_icon)
                    .into(holder.headImage);
        }

    }

    protected class ContactViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView phoneText;
        TextView selectedBadge;
        RoundImageView headImage;
        ImageView emergencyBadge;
        ImageView monitorBadge;

        public ContactViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.tv_contact_name);
            phoneText = (TextView) itemView.findViewById(R.id.tv_contact_phone);
            selectedBadge = itemView.findViewById(R.id.tv_contact_selected);
            headImage = itemView.findViewById(R.id.civ_contacts_head);
            emergencyBadge = itemView.findViewById(R.id.iv_emergency_contact_badge);
            monitorBadge = itemView.findViewById(R.id.iv_monitoring_contact_badge);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so it reflects moves since binding and
                    // can be RecyclerView.NO_POSITION while the row is being removed.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(v, getAdapterPosition());
                }
            });
        }
    }
}
