/*
 * Shows the chat groups held by the chat model in a swipe-to-refresh list, where tapping a row
 * opens either the group settings or the chat screen, and a floating button starts a new group.
 * Opening the view shows the cached groups at once and also asks the server for the group list.
 * When that fetch succeeds it syncs chat messages, and on the first load it may offer to open the
 * bind-request notifications. Three Rx subscriptions, registered under this fragment's toString()
 * key and dropped in onDestroyView, keep the list, the button's visibility and the unread badge
 * current. loadGroups needs the adapter, so it only works after onCreateView has built it.
 */
package com.obdalor.cn.UI.Chat;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Home.MainActivity;
import com.obdalor.cn.UI.Msg.MsgNotificationCategoryActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupSetActivity;

public class GroupListFragment extends BaseFragment {

    /**
     * The list from the chat model that the click handler indexes by adapter position. It is null
     * until the first loadGroups call.
     */
    private List<GroupInfo> groups;
    private GroupInfoAdapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private TextView addMemberButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated by raw resource id, while child views are looked up through R.id
        // constants.
        View view = inflater.inflate(2131493038, container, false);

        RecyclerView groupList = (RecyclerView) view.findViewById(R.id.groupList);
        if (groupList != null) {
            groupList.setLayoutManager(new LinearLayoutManager(getActivity()));
            groupList.setHasFixedSize(true);

            groupList.addItemDecoration(new DividerItemDecoration(getActivity(), 1));

            // The adapter may start with a null list because loadGroups fills it in a few lines
            // later.
            adapter = new GroupInfoAdapter(getActivity(), groups, 2131492992);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // -1 is the position RecyclerView reports for a row that is no longer bound,
                    // for example while it animates out, so there is no group to open.
                    if (position == -1) {
                        return;
                    }

                    // 群聊跳更多
                    if (groups.get(position).getType() == 1) {
                        Intent intent = new Intent(getActivity(), GroupSetActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", groups.get(position).getId());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getActivity(), ChatActivity.class);
                        intent.putExtra("INTENT_KEY_GROUP_ID", groups.get(position).getId());
                        startActivity(intent);
                    }
                }
            });

            groupList.setAdapter(adapter);
        }
        addMemberButton = (TextView) view.findViewById(R.id.tv_group_add_member);
        addMemberButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //新建群
                Intent intent = new Intent(getActivity(), GroupAddMemberActivity.class);
                // The id "0" is passed in place of a real group id when the screen is opened for a
                // new group.
                intent.putExtra("INTENT_KEY_GROUP_ID", "0");
                startActivity(intent);
            }
        });

        ViewTreeObserver viewTreeObserver = addMemberButton.getViewTreeObserver();
        // The margin is set once, at the first layout pass: setting it asks for another pass.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    // The listener is removed before any work, so a failure below does not make it
                    // run again on later layouts.
                    addMemberButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Point size = new Point();
                    // If the activity or its window manager is gone, size stays at (0, 0) and the
                    // bottom margin works out to 0.
                    if (GroupListFragment.this.getActivity() != null && GroupListFragment.this.getActivity().getWindowManager() != null) {
                        GroupListFragment.this.getActivity().getWindowManager().getDefaultDisplay().getSize(size);
                    }

                    // The margin scales one dimension by the screen width over a reference width.
                    // For example, 20px × 1080 / 360px gives a 60px margin.
                    float mBottomMargin = (GroupListFragment.this.getResources().getDimension(2131165646) * size.x)
                            / GroupListFragment.this.getResources().getDimension(2131165725);

                    // The cast requires the button's parent to be a FrameLayout. A different
                    // parent throws ClassCastException, which the catch below absorbs.
                    FrameLayout.LayoutParams layoutParams = ((FrameLayout.LayoutParams) addMemberButton.getLayoutParams());
                    layoutParams.bottomMargin = (int) mBottomMargin;
                    addMemberButton.setLayoutParams(layoutParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(2131099716));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A manual pull passes false, so only the first fetch can show the bind-request
                // prompt.
                fetchGroups(false);
            }
        });

        // When the current watch changes, the button is hidden for products whose model has a
        // robot and shown for all others.
        Subscription groupsChangedSubscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject()
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        ProductModel productModel = ProductUtils.getCurrentProductModel();
                        if (productModel != null && productModel.isHasRobot()) {
                            addMemberButton.setVisibility(View.GONE);
                        } else {
                            addMemberButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
        SubscriptionManager.addSubscription(toString(), groupsChangedSubscription);

        // A change to the group set reloads the cached list and repeats the same visibility check
        // for the button.
        Subscription subscription1 = AppManager.getInstance().getChatModel().groupsChanged
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        loadGroups();
                        ProductModel productModel = ProductUtils.getCurrentProductModel();
                        if (productModel != null && productModel.isHasRobot()) {
                            addMemberButton.setVisibility(View.GONE);
                        } else {
                            addMemberButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
        SubscriptionManager.addSubscription(toString(), subscription1);

        // An unread-count change needs no reload, only a redraw of the rows and the activity's
        // badge.
        Subscription subscription2 = AppManager.getInstance().getSharedDataModel().unreadChangeSubject
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshUi();
                    }
                });
        SubscriptionManager.addSubscription(toString(), subscription2);

        // check if exists new group
        fetchGroups(true);

        // The cached groups are shown right away, while the fetch above runs in the background.
        loadGroups();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Groups and unread counts may have changed while another screen was on top, so both are
        // refreshed on return.
        loadGroups();
        refreshUi();
    }

    @Override
    public void onDestroyView() {
        // Every subscription above was added under this same toString() key, so this call drops
        // all three.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroyView();
    }

    private void loadGroups() {
        this.groups = AppManager.getInstance().getChatModel().getGroups();
        // A null result leaves the adapter showing its previous data.
        if (groups != null) {
            adapter.setGroups(groups);
            adapter.notifyDataSetChanged();
        }
    }

    private void refreshUi() {
        adapter.notifyDataSetChanged();

        ((MainActivity) getActivity()).updateGroupBadge();
    }

    /**
     * Asks the chat model for the group list. On success it chains to the message sync, and on
     * failure it shows an error dialog with the status code.
     */
    private void fetchGroups(final boolean showPrompt) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback can fire while the request is still in the Getting state. Those
                // calls are ignored until the request finishes.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                if (request.isFinished()) {
                    // The spinner is stopped on both success and failure, so a pull to refresh
                    // always ends.
                    refreshLayout.setRefreshing(false);
                    // Only status 10000 takes the success path, and every other code is reported.
                    if (request.statusCode == 10000) {
                        promptUnhandledBindRequests(showPrompt);
                    } else {
                        ErrorDialogs.showErrorCode(getActivity(), 2131755471, request.statusCode);
                    }
                }
            }
        });

        AppManager.getInstance().getChatModel().requestGroups(request);
    }

    /**
     * Syncs chat messages. When showPrompt is set and the reply's extras report unhandled bind
     * requests, it offers to open the matching notification category.
     */
    private void promptUnhandledBindRequests(final boolean showPrompt) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    return;
                }

                if (request.isFinished()) {
                    if (request.statusCode == 10000) {
                        // An empty or null extras map skips the prompt, just as a false flag does.
                        if (showPrompt && request.extras != null && !request.extras.isEmpty()) {
                            // The value is unboxed directly, so a non-empty extras map must hold a
                            // Boolean under this key.
                            boolean isHaveUnhandledBindRequest = (Boolean) request.extras.get("is_have_unhandled_bind_request");
                            if (isHaveUnhandledBindRequest) {
                                new CustomDialog.Builder(getActivity())
                                        .setTitle(2131755471)
                                        .setMessage(getString(2131755462))
                                        .setNegativeButton(2131755141, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setPositiveButton(2131755356, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(getActivity(),
                                                        MsgNotificationCategoryActivity.class);
                                                intent.putExtra("INTENT_KEY_MSG_NOTIFICATION_CATEGORY",
                                                        100);
                                                // The dialog is dismissed before the new activity
                                                // starts so that it does not stay over the fragment.
                                                dialog.dismiss();
                                                startActivity(intent);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }
            }
        });

        AppManager.getInstance().getSharedModel().syncChatMsgs(request);
    }
}
