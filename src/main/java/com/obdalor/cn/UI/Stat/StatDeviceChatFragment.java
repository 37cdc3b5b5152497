/*
 * Shows the watch's chat history ordered from oldest to newest and keeps it current with three
 * loaders. The first reloads the recent chats in full. The second is pull-to-refresh, which adds
 * older chats above the first row. The third is a timer that adds newer chats below the last row.
 * Each loader is guarded by a key in pendingRequests, so only one request of each kind runs at a
 * time. Every result goes through refreshChatList, which drops chats at or below a saved id,
 * removes duplicates and updates the empty view and the activity's delete button. Deleting only
 * saves that id, so rows are never removed one by one. Auto refresh runs between onResume and
 * onPause.
 */
package com.obdalor.cn.UI.Stat;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceStatModel;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class StatDeviceChatFragment extends BaseFragment implements StatActivity.DeleteListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private TextView loadingView;

    /**
     * The adapter holds this same list object, so every change to it must be followed by
     * notifyDataSetChanged, which refreshChatList performs.
     */
    private List<DeviceChatInfo> chatInfos = new ArrayList<DeviceChatInfo>();
    private DeviceChatAdapter chatAdapter;

    /**
     * Bound to the looper of the thread that creates the fragment; AutoRefreshTask keeps
     * rescheduling itself on it.
     */
    private Handler handler = new Handler();
    private AutoRefreshTask refreshTask = new AutoRefreshTask();

    /**
     * Keys of the requests currently in flight. A false result from Set.add is what turns away a
     * second request of the same kind.
     */
    private Set<String> pendingRequests = new HashSet<String>();
    private static String RECENT_CHAT_KEY = "REQUEST_GET_RECENT_DEVICE_CHAT_INFO";
    private static String NEW_CHAT_KEY = "REQUEST_GET_NEW_DEVICE_CHAT_INFO";
    private static String OLD_CHAT_KEY = "REQUEST_GET_OLD_DEVICE_CHAT_INFO";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_chat, container, false);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        emptyView = (TextView) view.findViewById(R.id.text_empty);
        loadingView = (TextView) view.findViewById(R.id.view_loading);
        setupRecyclerView();
        ((StatActivity) getActivity()).setDeleteListener(this);

        // The first load passes fromTab as true, so the loading label can appear and every error
        // code is reported.
        loadRecentChats(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posting the task runs a fetch shortly after each resume. If the first load is still
        // pending, the key guard drops that fetch.
        startAutoRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAutoRefresh();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every subscription registered under this fragment's toString key.
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    private void setupRecyclerView() {
        if (recyclerView != null) {
            chatAdapter = new DeviceChatAdapter(getActivity(), chatInfos);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(chatAdapter);
        }
        refreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.accent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pulling down with no rows does a full reload. Otherwise older chats are
                // requested, using the first row's id and creation time as bounds.
                if (chatInfos.isEmpty()) {
                    loadRecentChats(false);
                } else {
                    loadOlderChats(chatInfos.get(0).getChatId(), chatInfos.get(0).getCreateTime());
                }
            }
        });
    }

    /**
     * Applies the saved deletion threshold for the current watch, updates the empty view and the
     * delete button, removes duplicates and redraws the list.
     */
    private void refreshChatList() {
        // 去掉已被删除（id不大于保存的id）的聊天
        long lastChatId = AppManager.getInstance().getStatModel().getLastChatId(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId());
        if (chatInfos.size() > 0) {
            for (int i = 0; i < chatInfos.size(); i++) {
                if (chatInfos.get(i).getChatId() <= lastChatId) {
                    // After a removal, i-- makes the loop check again the element that moved into
                    // slot i. Example: ids [3,5,8] with saved id 5 remove the 3, check the 5 that
                    // is now at index 0, remove it too, and leave [8].
                    chatInfos.remove(i);
                    i--;
                }
            }
        }
        if (chatInfos.size() > 0) {
            emptyView.setVisibility(View.GONE);
            if (getActivity() != null) {
                ((StatActivity) getActivity()).setDeleteVisible(true);
            }
        } else {
            emptyView.setVisibility(View.VISIBLE);
            if (getActivity() != null) {
                ((StatActivity) getActivity()).setDeleteVisible(false);
            }
        }
        // Duplicates are removed after the visibility update. Removing duplicates never empties a
        // non-empty list, so this order does not change which views are shown.
        removeDuplicateChats();
        chatAdapter.notifyDataSetChanged();
    }

    private void removeDuplicateChats() {
        Set<DeviceChatInfo> set = new LinkedHashSet<>();// LinkedHashSet会记住插入顺序
        // DeviceChatInfo's equals and hashCode decide what counts as a duplicate; the first copy
        // keeps its position.
        set.addAll(chatInfos);
        chatInfos.clear();
        chatInfos.addAll(set);
    }

    @Override
    public void onDeleteClick() {
        Log.d("StatDeviceChatFragment","onClickDelete");
        // Asks for confirmation first; only the positive button goes on to delete.
        new CustomDialog.Builder(getActivity())
                .setTitle(R.string.title_dialog_notice)
                .setMessage(R.string.alert_confirm_delete)
                .setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.label_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteOldestChat();
                    }
                })
                .show();
    }

    /**
     * Nothing is removed by index. The newest row's id is saved for the current watch, and
     * refreshChatList then drops every row whose id is not greater. Every later load also passes
     * through that filter, so those rows stay hidden.
     */
    private void deleteOldestChat() {
        if (chatInfos.size() > 0) {
            DeviceStatModel statModel = AppManager.getInstance().getStatModel();
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            statModel.saveLastChatId(watchId, chatInfos.get(chatInfos.size() - 1).getChatId());
            refreshChatList();
        }
    }

    private void loadRecentChats(final boolean fromTab) {//fromTab是为了判断是否是错误提示dialog显示
        // A load of this kind that is already running makes this call a no-op.
        if (!pendingRequests.add(RECENT_CHAT_KEY)) {
            return;
        }

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The callback is also consulted while the request is still Getting. The loading
                // label appears only in that state and only on the first load.
                if (request.state == OurRequest.ResRequestState.Getting && fromTab) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                if (request.isFinished()) {
                    refreshLayout.setRefreshing(false);
                    loadingView.setVisibility(View.GONE);
                    // Only status 10000 applies the result; any other code may lead to an error
                    // dialog.
                    if (request.statusCode == 10000) {
                        // This is checked before the list changes, so it records where the user
                        // was. The view follows the new rows only if the user was already at the
                        // bottom.
                        boolean scrollToBottom = isAtBottom();
                        ArrayList<DeviceChatInfo> newList = (ArrayList<DeviceChatInfo>) request.extras.get("chat_list");
                        // A null chat_list leaves the current rows as they are.
                        if (newList != null) {
                            chatInfos.clear();
                            chatInfos.addAll(newList);
                            refreshChatList();

                        }
                        if (scrollToBottom) {
                            scrollToBottom();
                        }
                    } else if (fromTab || request.statusCode != 10002) {// 自动刷新时不提示10002错误
                        ErrorDialogs.showErrorCode(getActivity(), R.string.label_stat_device_chat, request.statusCode);
                    }
                    // The key is freed only once the request has finished, whichever branch ran.
                    pendingRequests.remove(RECENT_CHAT_KEY);
                }
            }
        });
        AppManager.getInstance().getStatModel().loadLatestChats(request);
    }

    /**
     * Adds chats returned for the given bounds in front of the current rows, then restores the
     * reading position.
     */
    private void loadOlderChats(long maxChatId, long minChatTime) {
        if (!pendingRequests.add(OLD_CHAT_KEY)) {
            return;
        }

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.isFinished()) {
                    refreshLayout.setRefreshing(false);
                    if (request.statusCode == 10000) {
                        ArrayList<DeviceChatInfo> oldList = (ArrayList<DeviceChatInfo>) request.extras.get("chat_list");
                        int itemCount = chatInfos.size();
                        chatInfos.addAll(0, oldList);
                        refreshChatList();
                        int prevItemCount = itemCount;
                        itemCount = chatInfos.size();
                        // Example: 20 rows plus 10 fetched, with none filtered, gives an offset of
                        // 10. The row that used to be first is now at index 10 and is placed at
                        // the top.
                        int offset = itemCount - prevItemCount;
                        // 保持原先第一条消息的位置
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(offset, 0);
                    } else {
                        ErrorDialogs.showErrorCode(getActivity(), R.string.label_stat_device_chat, request.statusCode);
                    }
                    pendingRequests.remove(OLD_CHAT_KEY);
                }
            }
        });
        AppManager.getInstance().getStatModel().loadOlderChats(request, maxChatId, minChatTime);
    }

    /**
     * Appends chats newer than the given bounds. A failure shows no dialog and does not touch the
     * refresh indicator.
     */
    private void loadNewerChats(long maxChatId, long minChatTime) {
        if (!pendingRequests.add(NEW_CHAT_KEY)) {
            return;
        }

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.isFinished()) {
                    if (request.statusCode == 10000) {
                        boolean scrollToBottom = isAtBottom();
                        ArrayList<DeviceChatInfo> newList = (ArrayList<DeviceChatInfo>) request.extras.get("chat_list");
                        chatInfos.addAll(newList);
                        refreshChatList();

                        // Scrolls only when new rows arrived and the user was already at the last
                        // row.
                        if (scrollToBottom && newList.size() > 0) {
                            scrollToBottom();
                        }
                    }
                    pendingRequests.remove(NEW_CHAT_KEY);
                }
            }
        });
        AppManager.getInstance().getStatModel().loadNewerChats(request, maxChatId, minChatTime);
    }

    private boolean isAtBottom() {
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int visibleItemPosition = mLayoutManager.findLastVisibleItemPosition();
        // -1 means no row is laid out, for example when the list is empty. That counts as the
        // bottom, so the first data that arrives scrolls into view.
        if (visibleItemPosition == -1) {
            return true;
        }
        int itemCount = chatAdapter.getItemCount() - 1;
        // Example: with 5 rows the last index is 4, so the list counts as at the bottom only when
        // row 4 is the last visible one.
        return itemCount == visibleItemPosition;
    }

    private void scrollToBottom() {
        int itemCount = recyclerView.getAdapter().getItemCount();
        if (itemCount == 0)
            return;
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        mLayoutManager.scrollToPositionWithOffset(itemCount - 1, -recyclerView.getHeight());
    }

    public void startAutoRefresh() {
        // Removing any pending post first keeps a single task chain alive even if this is called
        // twice.
        stopAutoRefresh();
        handler.post(refreshTask);
    }

    public void stopAutoRefresh() {
        handler.removeCallbacks(refreshTask);
    }

    // 每10秒拉取一次新消息
    private class AutoRefreshTask implements Runnable {
        @Override
        public void run() {
            // Rescheduling comes first, so the cycle continues even when a loader returns early
            // because its request is still pending.
            handler.postDelayed(refreshTask, 10000);

            if (chatInfos.isEmpty()) {
                loadRecentChats(false);
            } else {
                // The newest row's id and creation time bound the request for newer chats.
                loadNewerChats(chatInfos.get(chatInfos.size() - 1).getChatId(), chatInfos.get(chatInfos.size() - 1).getCreateTime());
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Shows the delete button whenever this page becomes visible. refreshChatList sets the
        // button again from the list size after each load.
        if (getUserVisibleHint() && getActivity() != null) {
            ((StatActivity) getActivity()).setDeleteVisible(true);
        }
    }

}
