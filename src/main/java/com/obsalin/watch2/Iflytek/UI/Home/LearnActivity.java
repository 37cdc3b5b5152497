/*
 * Shows the study model's book list and opens StudyProgressActivity for a tapped book. onCreate
 * builds the list with a BookAdapter, subscribes to the model's bookListUpdated stream and then
 * requests the book list. The request callback only shows and hides the loading dialog. The data
 * arrives through the subscription, which calls refreshUserInfo to copy the model's list into
 * bookList and the adapter. The subscription is registered under this activity's toString key and
 * removed with that key in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Study.BookInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Study.StudyProgressActivity;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class LearnActivity extends BaseActivity {
    /**
     * Null until the first update arrives; the click handler reads from this field, so it must
     * match what the adapter shows.
     */
    private List<BookInfo> bookList;
    private RecyclerView bookRecycler;
    // 子控件
    private BookAdapter bookAdapter;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.learn_activity);
        setToolbarTitle(R.string.learn);

        // 绑定控件
        bookRecycler = (RecyclerView)findViewById(R.id.rv_books);
        if (bookRecycler != null) {
            // 学习目录
            bookRecycler.setLayoutManager(new LinearLayoutManager(this));
            bookRecycler.setHasFixedSize(true);
            bookRecycler.addItemDecoration(new DividerItemDecoration(this, 1));
            bookAdapter = new BookAdapter(this, bookList);
            bookAdapter.setOnItemClickListener(new OnItemClickListener(){
                // 点击教材目录后跳转学习进度界面
                @Override
                public void onItemClick(View view, int position) {

                    Intent intent = new Intent(LearnActivity.this, StudyProgressActivity.class);
                    // The tapped item's book is passed under the extra key the progress screen
                    // reads.
                    intent.putExtra("INTENT_KEY_STUDY_BOOK", bookList.get(position).getBook());
                    startActivity(intent);
                }
            });
            bookRecycler.setAdapter(bookAdapter);
        }

        // The subscription is in place before the request is sent, so an update emitted when the
        // request completes reaches this screen.
        Subscription eventXmlDataGot = AppManager.getInstance().getStudyModel().bookListUpdated
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        refreshUserInfo();
                    }
                });
        // The per-instance toString key lets onDestroy remove exactly this activity's
        // subscriptions.
        SubscriptionManager.add(this.toString(), eventXmlDataGot);
        requestBooks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SubscriptionManager.remove(this.toString());
    }

    private void refreshUserInfo() {
        // The adapter and the click handler share this list reference, and notifyDataSetChanged
        // redraws all rows.
        bookList = AppManager.getInstance().getStudyModel().getBookList();
        bookAdapter.setBookList(bookList);
        bookAdapter.notifyDataSetChanged();
    }

    private void requestBooks() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(LearnActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                }
            }
        });
        AppManager.getInstance().getStudyModel().requestBookList(task);
    }
}
