/*
 * Shows a dialog listing phone numbers passed in as ListItem entries and calls the number the user
 * taps. onCreate sets up a RecyclerView with a vertical layout and dividers, backed by the inner
 * adapter. The adapter shows each item's title as the label and its subtitle as the number. On a
 * tap it closes the dialog, then either starts an ACTION_CALL intent or, on Android M and later
 * without the CALL_PHONE grant, passes the number to MainActivity.requestCallPermission, sometimes
 * after a rationale dialog. The context must be the hosting Activity, because it starts the call
 * and is cast to Activity for the rationale check.
 */
package com.obdalor.cn.UI.Home;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;

import java.util.List;

public class CallChooserDialog extends Dialog {
    /**
     * Kept after construction because the click handler needs it to start the call intent and to
     * reach MainActivity for the permission request.
     */
    private Context context;
    /**
     * The caller's list reference is stored as given and handed to the adapter; this dialog never
     * changes it.
     */
    private List<ListItem> phoneItems;

    /**
     * Only stores the arguments; no views exist until onCreate runs when the dialog is first
     * shown.
     */
    protected CallChooserDialog(Context context, List<ListItem> items) {
        super(context, R.style.BaseMessageDialog);
        this.context = context;
        this.phoneItems = items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_call_tips_dialog);
        RecyclerView recyclerView = (RecyclerView)findViewById(R.id.call_tips_rv);
        // Safe to declare because the dialog never adds or removes items after the adapter is set.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
        final PhoneListAdapter phoneListAdapter = new PhoneListAdapter(phoneItems);
        recyclerView.setAdapter(phoneListAdapter);
    }

    private class PhoneListAdapter extends RecyclerView.Adapter<PhoneListAdapter.PhoneViewHolder> {
        private List<ListItem> phoneItems;

        public PhoneListAdapter(List<ListItem> phoneItems) {
            this.phoneItems = phoneItems;
        }

        @Override
        public PhoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhoneViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_number, parent, false));
        }

        @Override
        public void onBindViewHolder(final PhoneViewHolder holder, final int position) {
            // position is captured by the click listener below, so the number dialled is the one
            // for the row as it was bound here.
            holder.nameView.setText(phoneItems.get(position).getTitle());
            holder.numberView.setText(phoneItems.get(position).getSubtitle());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first, so it is gone before the call screen, the
                    // rationale dialog or the system permission prompt appears.
                    CallChooserDialog.this.dismiss();
                    // The subtitle is appended unchanged, so a subtitle of "123" becomes the URI
                    // "tel:123".
                    Uri uri = Uri.parse("tel:" + phoneItems.get(position).getSubtitle());
                    Intent intent = new Intent(Intent.ACTION_CALL, uri);

                    // Below Android M, CALL_PHONE is granted at install, so the intent is started
                    // without a runtime check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            context.startActivity(intent);
                        } else {
                            // Rationale is requested only when the permission was denied before,
                            // so the explanation dialog appears from the second refusal on. Only
                            // its positive button forwards the request.
                            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)context, Manifest.permission.CALL_PHONE)) {
                                new CustomDialog.Builder(context)
                                        .setTitle(R.string.prompt_title)
                                        .setMessage(R.string.call_permission_message)
                                        .setPositiveButton(R.string.authorization, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // If the host is not a MainActivity, no request is
                                                // made and the tap only closes both dialogs.
                                                if (context instanceof MainActivity)
                                                    ((MainActivity)context).requestCallPermission(phoneItems.get(position).getSubtitle().toString());
                                                dialog.dismiss();
                                            }
                                        }).show();
                            } else {
                                if (context instanceof MainActivity)
                                    ((MainActivity)context).requestCallPermission(phoneItems.get(position).getSubtitle().toString());
                            }
                        }
                    } else {
                        context.startActivity(intent);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // A null list shows as an empty chooser instead of throwing.
            return phoneItems == null ? 0 : phoneItems.size();
        }

        protected class PhoneViewHolder extends RecyclerView.ViewHolder {
            private TextView nameView;
            private TextView numberView;

            public PhoneViewHolder(View itemView) {
                super(itemView);
                nameView = (TextView)itemView.findViewById(R.id.call_name_tv);
                numberView = (TextView)itemView.findViewById(R.id.call_number_tv);

            }
        }
    }

}
