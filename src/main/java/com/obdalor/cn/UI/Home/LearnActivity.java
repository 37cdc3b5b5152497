/*
 * Shows the user's study books in a list and opens StudyProgressActivity for the tapped book.
 * onCreate builds the list and its adapter, then subscribes to the study model's bookSubject so
 * that each emission reloads the books from the model. It then starts a load request whose
 * callback only toggles a loading dialog. The subscription is registered under this activity's
 * toString key and released in onDestroy.
 */
package com.obdalor.cn.UI.Home;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Study.StudyProgressActivity;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Study.BookInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class LearnActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LoadingDialog loadingDialog;
    private List<BookInfo> books;
    private BookAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_learn);
        setTitleResId(R.string.title_learn);

        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            // books is still null here. Rows appear only after syncUserInfo runs on a bookSubject
            // event.
            adapter = new BookAdapter(this, books);
            adapter.setItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(LearnActivity.this, StudyProgressActivity.class);
                    // Reads the activity's books field, which syncUserInfo keeps as the same list
                    // the adapter shows, so the position maps to the tapped book.
                    intent.putExtra("INTENT_KEY_STUDY_BOOK", books.get(position).getBook());
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        Subscription subscription;
        subscription = AppManager.getInstance().getStudyModel().bookSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                syncUserInfo();
            }
        });
        // Keyed by this.toString() so that onDestroy can drop exactly this activity's
        // subscriptions using the same key.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        requestBooks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without this, the subject would keep calling syncUserInfo on a destroyed activity.
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    private void syncUserInfo() {
        // The emitted integer is ignored; the whole current list is taken from the model each
        // time.
        books = AppManager.getInstance().getStudyModel().getBooks();
        adapter.setBooks(books);
        adapter.notifyDataSetChanged();
    }

    private void requestBooks() {
        // The callback keeps a reference to this request and reads its state each time onComplete
        // fires, so one callback handles both the start and the end of the load.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // Show the loading dialog while the request runs, hide it once it is done
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // The returned dialog is stored so that the finished branch can dismiss that
                    // same instance.
                    loadingDialog = LoadingDialogHelper.show(LearnActivity.this, loadingDialog);
                    return;
                }

                if (request.isFinished())
                    LoadingDialogHelper.dismiss(loadingDialog);
            }
        });

        // This callback only drives the dialog. The book list itself reaches the screen through
        // bookSubject.
        AppManager.getInstance().getStudyModel().loadBooks(request);
    }
}
