/*
 * Lists the signed-in user's account rows (nickname, relation to the current child when one is
 * selected, phone and password) and opens the matching edit screen when a row is tapped. The items
 * list is shared with the adapter, so buildItems refills that list in place and installs a click
 * listener whose positions match the rows it just built. refreshItems rebuilds and redraws the
 * list; it runs whenever the user-info or watch-change streams emit. Both subscriptions are filed
 * under this activity's toString key and dropped together in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.config.HeadImageConfig;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.RoundImageView;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyHeadImageActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.ModifyNicknameActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListItem;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListItemAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class UserInfoActivity extends BaseActivity
{
    private List<ListItem> items = new ArrayList<>();
    /**
     * The adapter holds this same list instance, so clearing and refilling items in buildItems
     * changes what the adapter shows without creating a new adapter.
     */
    private ListItemAdapter adapter = new ListItemAdapter(this, items, 0, R.layout.user_info_item);

    private RoundImageView headImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_info_activity);
        setToolbarTitle(R.string.my_account);

        headImageView = (RoundImageView)findViewById(R.id.iv_headimage);

        buildItems();
        setupRecyclerView();

        // A change to the user's info can alter the nickname or phone subtitles, so the whole list
        // is rebuilt.
        Subscription subUserInfoChanged = AppManager.getInstance().getUserManager().userInfoChanged.subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer value)
            {
                refreshItems();
            }
        });
        // Registered under this.toString() so that onDestroy can remove this subscription and the
        // watch one with a single key.
        SubscriptionManager.add(this.toString(), subUserInfoChanged);

        // A watch change can add or remove the current child, which decides whether the relation
        // row appears and therefore how positions map to screens.
        Subscription subWatchChanges = AppManager.getInstance().getWatchManager().getWatchChanges().subscribe(new Action1<Integer>()
        {
            @Override
            public void call(Integer integer)
            {
                refreshItems();
            }
        });
        SubscriptionManager.add(this.toString(), subWatchChanges);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removing by the same key stops both callbacks, so refreshItems is not called after the
        // activity is gone.
        SubscriptionManager.remove(this.toString());
    }

    /**
     * Reads the current user info, loads the head image, refills the rows and picks the click
     * listener. It must run before notifyDataSetChanged because the adapter reads the shared items
     * list directly.
     */
    private void buildItems()
    {
        UserInfo userInfo = AppManager.getInstance().getUserManager().getUserInfo();

        // The head image is loaded only when the user info carries a non-empty image address;
        // otherwise the view keeps whatever it already shows.
        if(!TextUtils.isEmpty(userInfo.getHeadImage()))
        {
            if(!TextUtils.isEmpty(userInfo.getHeadImage())) {
                ImageLoader.with(this).load(userInfo.getHeadImage()).placeholder(R.drawable.headimage_default).error(R.drawable.parent_face_01).into(headImageView);
            } else {
                ImageLoader.with(this).load(HeadImageConfig.defaultImages[0]).placeholder(R.drawable.headimage_default).error(R.drawable.parent_face_01).into(headImageView);
            }
        }

        boolean hasRelationItem = false;
        // The relation row exists only while the watch manager reports a current child.
        if(AppManager.getInstance().getWatchManager().getCurrentChild() != null)
        {
            hasRelationItem = true;
        }

        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        items.clear();
        {
            ListItem item = new ListItem();
            item.setIconRes(R.drawable.userinfo_nickname_icon);
            item.setTitle(getString(R.string.nickname));
            item.setSubtitle(userInfo.getName());
            item.setArrowVisible(true);
            items.add(item);
        }
        if(hasRelationItem)
        {
            ListItem item = new ListItem();
            item.setIconRes(R.drawable.userinfo_relation_icon);
            item.setTitle(getString(R.string.relation_with_child));
            item.setSubtitle(AppManager.getInstance().getWatchManager().getCurrentChild().getRelation());
            item.setArrowVisible(true);
            items.add(item);
        }
        {
            ListItem item = new ListItem();
            item.setIconRes(R.drawable.userinfo_editphone_icon);
            item.setTitle(getString(R.string.edit_phone));
            item.setSubtitle(userInfo.getPhone());
            item.setArrowVisible(true);
            items.add(item);
        }
        {
            // The password row has no subtitle, so the password itself is never shown in the list.
            ListItem item = new ListItem();
            item.setIconRes(R.drawable.userinfo_editpassword_icon);
            item.setTitle(getString(R.string.edit_password));
            item.setArrowVisible(true);
            items.add(item);
        }

        // Row order decides the click mapping: with a relation row the positions are nickname 0,
        // relation 1, phone 2, password 3; without it, phone moves to 1 and password to 2. Adding
        // or reordering a row needs the matching change in both switch blocks.
        if(hasRelationItem)
        {
            adapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(View itemView, int position)
                {
                    switch(position)
                    {
                        case 0:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, ModifyNicknameActivity.class);
                            startActivity(intent);
                        }
                        break;

                        case 1:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, UserRelationWithChildActivity.class);
                            intent.putExtra("INTENT_KEY_RELATION_TYPE", 1);
                            startActivity(intent);
                        }
                        break;

                        case 2:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, UserModifyPhoneActivity.class);
                            startActivity(intent);
                        }
                        break;

                        case 3:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, UserModifyPasswordActivity.class);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }
        else
        {
            adapter.setOnItemClickListener(new OnItemClickListener()
            {
                @Override
                public void onItemClick(View itemView, int position)
                {
                    switch(position)
                    {
                        case 0:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, ModifyNicknameActivity.class);
                            startActivity(intent);
                        }
                        break;

                        case 1:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, UserModifyPhoneActivity.class);
                            startActivity(intent);
                        }
                        break;

                        case 2:
                        {
                            Intent intent = new Intent(UserInfoActivity.this, UserModifyPasswordActivity.class);
                            startActivity(intent);
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Called from both subscription callbacks; it rebuilds the rows and then tells the adapter to
     * redraw them.
     */
    private void refreshItems()
    {
        buildItems();

        if(adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Attaches the shared adapter to a vertical list with divider decoration between rows.
     */
    private void setupRecyclerView()
    {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_user_info);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Opens the head-image editor with INTENT_KEY_MODIFY_TYPE set to 0; the editor decides what
     * that value selects.
     */
    public void onClickLlHeadImage(View v)
    {
        Intent intent = new Intent(this, ModifyHeadImageActivity.class);
        intent.putExtra("INTENT_KEY_MODIFY_TYPE", 0);
        startActivity(intent);
    }
}
