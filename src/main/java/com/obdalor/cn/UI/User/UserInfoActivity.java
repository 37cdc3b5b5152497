/*
 * Shows the signed-in user's profile: an avatar loaded with Glide and a SectionAdapter list of
 * nickname, relation, phone and password rows, each opening an editing screen when tapped. The
 * relation row appears only when a current watch exists. syncUserInfo rebuilds the shared itemList
 * in place and installs a click listener whose position mapping matches the rows it just added,
 * and reloadItems re-runs it and then notifies the adapter. Two Rx subscriptions, on user changes
 * and on the watch list, call reloadItems. They are registered under this activity's toString key
 * and released together in onDestroy.
 */
package com.obdalor.cn.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.ModifyHeadImageActivity;
import com.obdalor.cn.UI.Shared.ModifyNicknameActivity;
import com.obdalor.cn.UI.Shared.RecyclerView.ListDividerDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.SectionAdapter;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.WatchFaceUrls;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class UserInfoActivity extends BaseActivity {

    private RoundImageView avatarImage;
    /**
     * Shared with settingsAdapter by reference. syncUserInfo clears and refills this same list, so
     * the adapter sees the new rows after notifyDataSetChanged.
     */
    private List<ListItem> itemList = new ArrayList<>();
    /**
     * Created at field initialisation, before onCreate, and kept for the activity's whole life;
     * only its contents and click listener change.
     */
    private SectionAdapter settingsAdapter = new SectionAdapter(this, itemList, 0,
            2131493130);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131493129);

        setTitleResId(2131755599);

        avatarImage = findViewById(2131296612);

        // Runs before setupRecyclerView so the list already holds rows when the adapter is
        // attached.
        syncUserInfo();
        setupRecyclerView();

        // Any emission, whatever its Integer value, triggers a full rebuild of the list.
        Subscription loginDataSub =  AppManager.getInstance().getUserModel().userChanges
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer state) {
                        reloadItems();
                    }
                });
        // The key is this instance's toString, so onDestroy can drop exactly the subscriptions
        // added here.
        SubscriptionManager.addSubscription(this.toString(), loginDataSub);


        Subscription rxWatchinfosSub = AppManager.getInstance().getWatchManagerModel().getWatchListSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer state) {
                        reloadItems();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), rxWatchinfosSub);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribes both streams so they stop calling reloadItems on a destroyed activity.
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    /**
     * Reads the current UserInfo from the user model and rebuilds both the avatar and the row
     * list. Called from onCreate and on every reload.
     */
    private void syncUserInfo() {
        UserInfo userInfo = AppManager.getInstance().getUserModel().getUserInfo();

        // With an empty head image URL nothing is loaded, and the avatar keeps whatever the layout
        // or an earlier load set.
        if (!TextUtils.isEmpty(userInfo.getHeadImage())) {
            if (!TextUtils.isEmpty(userInfo.getHeadImage())) {
                // The error image covers a failed load, and the placeholder shows until the load
                // completes.
                GlideImageLoader.with(this).load(userInfo.getHeadImage()).error
                        (2131231042).placeholder(2131231346)
                        .into(avatarImage);
            } else {
                GlideImageLoader.with(this).load
                        (WatchFaceUrls.parentFaceUrls[0]).error(2131231042)
                        .placeholder(2131231346).into(avatarImage);
            }
        }

        // Whether a current watch exists decides if the relation row is added, which shifts the
        // positions of every row after it.
        boolean hasRelation = AppManager.getInstance().getWatchManagerModel()
                .getCurrentWatchInfo() != null;

        // Clearing first stops repeated reloads from appending duplicate rows.
        itemList.clear();

        ListItem nameItem = new ListItem();
        nameItem.setImageResId(2131231571);
        nameItem.setTitle(getString(2131755619));
        nameItem.setSubtitle(userInfo.getName());
        nameItem.setMarked(true);
        itemList.add(nameItem);

        // With a current watch the rows are name 0, relation 1, phone 2 and password 3. Without
        // one they are name 0, phone 1 and password 2.
        if (hasRelation) {
            ListItem relationItem = new ListItem();
            relationItem.setImageResId(2131231572);
            relationItem.setTitle(getString(2131755757));
            relationItem.setSubtitle(AppManager.getInstance().getWatchManagerModel()
                    .getCurrentWatchInfo().getRelation());
            relationItem.setMarked(true);
            itemList.add(relationItem);
        }

        ListItem phoneItem = new ListItem();
        phoneItem.setImageResId(2131231568);
        phoneItem.setTitle(getString(2131755328));
        phoneItem.setSubtitle(userInfo.getPhone());
        phoneItem.setMarked(true);
        itemList.add(phoneItem);

        ListItem pwdItem = new ListItem();
        pwdItem.setImageResId(2131231567);
        pwdItem.setTitle(getString(2131755327));
        pwdItem.setMarked(true);
        itemList.add(pwdItem);

        // The listener is replaced on every sync so its position switch matches the row order just
        // built. Adding or reordering rows means updating both switches.
        if (hasRelation) {
            settingsAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    switch (i) {
                        case 0: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    ModifyNicknameActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 1: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    UserRelationWithChildActivity.class);
                            intent.putExtra("INTENT_KEY_RELATION_TYPE", 1);
                            startActivity(intent);
                        }
                        break;
                        case 2: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    UserModifyPhoneActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 3: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    UserModifyPasswordActivity.class);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });

        } else {
            settingsAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int i) {
                    // Same targets as the branch above minus the relation screen, so phone and
                    // password sit one position higher.
                    switch (i) {
                        case 0: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    ModifyNicknameActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 1: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    UserModifyPhoneActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 2: {
                            Intent intent = new Intent(UserInfoActivity.this,
                                    UserModifyPasswordActivity.class);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Called from both subscriptions. It rebuilds the rows and redraws the whole list, since
     * positions may have shifted.
     */
    private void reloadItems() {
        syncUserInfo();


        if (settingsAdapter != null) {
            settingsAdapter.notifyDataSetChanged();
        }
    }

    private void setupRecyclerView() {
        // A vertical linear layout with a divider decoration, attached to the same adapter
        // instance that syncUserInfo updates.
        RecyclerView recyclerView = findViewById(2131296927);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new ListDividerDecoration(this,
                1));
        recyclerView.setAdapter(settingsAdapter);


    }

    /**
     * Public with a single View parameter, the form Android requires for handlers named in a
     * layout's onClick attribute. Opens ModifyHeadImageActivity with modify type 0.
     */
    public void onClickLlHeadImage(View view) {
        Intent intent = new Intent(UserInfoActivity.this,
                ModifyHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 0);
        startActivity(intent);
    }
}
