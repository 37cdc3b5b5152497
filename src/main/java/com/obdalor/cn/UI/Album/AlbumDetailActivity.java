package com.obdalor.cn.UI.Album;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.CustomView.LoadMoreRecyclerView;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import rx.Subscription;
import rx.functions.Action1;

public class AlbumDetailActivity extends BaseActivity {
    private int albumType;
    private boolean firstLoad = true;
    private LoadingDialog loadingDialog;
    private ArrayList<PhotoInfo> photos;
    private WatchInfo watchInfo;
    private Comparator<PhotoInfo> photoComparator;
    private View.OnClickListener enterEditListener;
    private View.OnClickListener exitEditListener;
    private PhotoGridAdapter adapter;
    private LinearLayout bottomBar;
    private TextView cancelText;
    private TextView manageText;
    private SwipeRefreshLayout swipeRefresh;
    private LoadMoreRecyclerView recyclerView;
    private Button actionButton;
    private ImageView backButton;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private TextView leftLabel;
    private TextView rightLabel;

    public AlbumDetailActivity() {
        this.photos = new ArrayList<PhotoInfo>();
        this.watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        // Newest photos (highest id) first
        this.photoComparator = new Comparator<PhotoInfo>() {
            @Override
            public int compare(final PhotoInfo o1, final PhotoInfo o2) {
                if (o1.getId() > o2.getId()) {
                    return -1;
                }
                if (o1.getId() < o2.getId()) {
                    return 1;
                }
                return 0;
            }
        };
        // In edit mode the cancel text acts as select-all and the manage text switches to
        // exitEditListener. For the camera album the capture button is also hidden.
        this.enterEditListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlbumDetailActivity.this.backButton.setVisibility(View.GONE);
                AlbumDetailActivity.this.cancelText.setVisibility(View.VISIBLE);
                if (AlbumDetailActivity.this.albumType == 1) {
                    AlbumDetailActivity.this.actionButton.setVisibility(View.GONE);
                }
                AlbumDetailActivity.this.cancelText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        AlbumDetailActivity.this.adapter.selectAll();
                    }
                });
                AlbumDetailActivity.this.manageText.setText(2131755141);
                AlbumDetailActivity.this.manageText.setOnClickListener(exitEditListener);
                AlbumDetailActivity.this.adapter.setSelectionMode(true);
                AlbumDetailActivity.this.bottomBar.setVisibility(View.VISIBLE);
            }
        };
        // This restores the normal bar and hands manageText back to enterEditListener, so each
        // click on it toggles edit mode.
        this.exitEditListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlbumDetailActivity.this.backButton.setVisibility(View.VISIBLE);
                AlbumDetailActivity.this.cancelText.setVisibility(View.GONE);
                if (AlbumDetailActivity.this.albumType == 1) {
                    AlbumDetailActivity.this.actionButton.setVisibility(View.VISIBLE);
                }
                AlbumDetailActivity.this.manageText.setText(2131755827);
                AlbumDetailActivity.this.manageText.setOnClickListener(enterEditListener);
                AlbumDetailActivity.this.adapter.setSelectionMode(false);
                AlbumDetailActivity.this.bottomBar.setVisibility(View.GONE);
            }
        };
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(2131492897);
        this.initViews();
        this.loadInitialData();
        this.subscribeState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    private void subscribeState() {
        if (this.albumType == 1) {
            // Subscriptions are keyed by this.toString(), and onDestroy releases them with the
            // same key. Without that release the model subjects would keep calling into a
            // destroyed activity.
            final Subscription subscription = AppManager.getInstance().getAlbumModel().cameraStateSubject.subscribe(new Action1<AlbumModel.REMOTE_CAMERA_STATE>() {
                @Override
                public void call(final AlbumModel.REMOTE_CAMERA_STATE state) {
                    switch (state) {
                        case Success: {
                            AlbumDetailActivity.this.loadPhotos(false);
                            AlbumDetailActivity.this.updateActionButton();
                            break;
                        }
                        case Fail: {
                            new CustomDialog.Builder(AlbumDetailActivity.this).setTitle(2131755471).setMessage(2131755765).setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            AlbumDetailActivity.this.updateActionButton();
                            break;
                        }
                        case TimeOut: {
                            new CustomDialog.Builder(AlbumDetailActivity.this).setTitle(2131755471).setMessage(2131755766).setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                            AlbumDetailActivity.this.updateActionButton();
                            break;
                        }
                        default:
                            break;
                    }
                }
            });
            SubscriptionManager.addSubscription(this.toString(), subscription);
        }
        else {
            final Subscription subscription = AppManager.getInstance().getAlbumModel().integerSubject.subscribe(new Action1<Integer>() {
                // The page value is ignored. Any emission only triggers a silent fetch of newer
                // photos.
                @Override
                public void call(final Integer page) {
                    AlbumDetailActivity.this.loadPhotos(false);
                }
            });
            SubscriptionManager.addSubscription(this.toString(), subscription);
        }
    }

    private void initViews() {
        this.cancelText = (TextView) this.findViewById(2131297156);
        this.manageText = (TextView) this.findViewById(2131297157);
        this.backButton = (ImageView) this.findViewById(2131296682);
        this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(2131296988);
        this.bottomBar = (LinearLayout) this.findViewById(2131296763);
        this.actionButton = (Button) this.findViewById(2131296374);
        this.recyclerView = (LoadMoreRecyclerView) this.findViewById(2131296896);
        this.leftIcon = (ImageView) this.findViewById(2131296592);
        this.rightIcon = (ImageView) this.findViewById(2131296587);
        this.leftLabel = (TextView) this.findViewById(2131297080);
        this.rightLabel = (TextView) this.findViewById(2131297074);
        final LinearLayout tab1 = (LinearLayout) this.findViewById(2131296736);
        final LinearLayout tab2 = (LinearLayout) this.findViewById(2131296734);
        final TextView titleView = (TextView) this.findViewById(2131297158);
        // A missing extra defaults to the camera album (type 1).
        this.albumType = this.getIntent().getIntExtra("INTENT_KEY_ALBUM_TYPE", 1);
        if (this.albumType == 1) {
            titleView.setText(2131755764);
            this.updateActionButton();
            this.actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    AlbumDetailActivity.this.startRemoteRequest();
                }
            });
        }
        else {
            titleView.setText(2131756024);
            this.actionButton.setVisibility(View.GONE);
            // Delete is offered only to the watch admin in the other album type. In the camera
            // album its visibility is left as laid out.
            if (this.watchInfo != null && this.watchInfo.isAdmin()) {
                tab2.setVisibility(View.VISIBLE);
            }
            else {
                tab2.setVisibility(View.GONE);
            }
        }
        tab1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlbumDetailActivity.this.savePhotos();
            }
        });
        tab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A snapshot of the selection is taken, so the confirmed delete uses exactly the
                // ids counted in the message. With nothing selected no dialog opens.
                final ArrayList<Long> selected = new ArrayList<Long>();
                selected.addAll(AlbumDetailActivity.this.adapter.getSelectedIds());
                if (selected.size() <= 0) {
                    return;
                }
                final String message = String.format(AlbumDetailActivity.this.getString(2131755242), selected.size());
                new CustomDialog.Builder(AlbumDetailActivity.this).setTitle(2131755471).setMessage(message).setPositiveButton(2131755233, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AlbumDetailActivity.this.deletePhotos(selected);
                        dialog.dismiss();
                    }
                }).setNegativeButton(2131755141, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                AlbumDetailActivity.this.onBackPressed();
            }
        });
        this.manageText.setOnClickListener(this.enterEditListener);
        this.swipeRefresh.setColorSchemeColors(this.getResources().getColor(2131099716));
        this.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and the loading dialog shown by the
                // refresh fetch takes its place.
                AlbumDetailActivity.this.swipeRefresh.setRefreshing(false);
                AlbumDetailActivity.this.loadPhotos(true);
            }
        });
        // The grid is a vertical staggered grid with 3 columns. Load-more stays off until a full
        // page has arrived.
        this.recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, 1));
        this.recyclerView.addItemDecoration(new GridSpacingItemDecoration(3, (int)this.getResources().getDimension(2131165480)));
        this.recyclerView.setAdapter(this.adapter = new PhotoGridAdapter(this));
        this.recyclerView.setIsShowLoadMoreHint(false);
        this.recyclerView.setAutoLoadMoreEnable(false);
        this.recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more waits 1 s, then asks for 15 photos older than the oldest loaded. It
                // does nothing while the list is empty.
                AlbumDetailActivity.this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (AlbumDetailActivity.this.photos.size() > 0) {
                            final PhotoInfo photo = AlbumDetailActivity.this.photos.get(AlbumDetailActivity.this.photos.size() - 1);
                            AlbumDetailActivity.this.fetchPhotos(photo.getId(), -15, true);
                        }
                    }
                }, 1000L);
            }
        });
    }

    private void loadInitialData() {
        this.prepareRequest();
        this.loadPhotos(true);
        AppManager.getInstance().getSharedDataModel().clearUnreadPictureCount(this.watchInfo.getId(), this.albumType);
    }

    /**
     * The shared model update shows the loading dialog while it is pending and dismisses it when
     * it finishes. Its result does not change this screen.
     */
    private void prepareRequest() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    AlbumDetailActivity.this.loadingDialog = LoadingDialogHelper.show(AlbumDetailActivity.this, AlbumDetailActivity.this.loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(AlbumDetailActivity.this.loadingDialog);
                    final int statusCode = request.statusCode;
                }
            }
        });
        AppManager.getInstance().getSharedModel().syncChatMsgs(request);
    }

    private void startRemoteRequest() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    AlbumDetailActivity.this.loadingDialog = LoadingDialogHelper.show(AlbumDetailActivity.this, AlbumDetailActivity.this.loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(AlbumDetailActivity.this.loadingDialog);
                    // After an accepted capture request the button is refreshed to reflect the new
                    // camera state. Any other status shows an error dialog.
                    if (request.statusCode == 10000) {
                        AlbumDetailActivity.this.updateActionButton();
                    }
                    else {
                        ErrorDialogs.showErrorCode(AlbumDetailActivity.this, 2131755471, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestPhotograph(request, this.watchInfo.getId());
    }

    /**
     * While a remote capture is Waiting the button is disabled, so a second capture request cannot
     * be sent until the state settles.
     */
    private void updateActionButton() {
        if (AppManager.getInstance().getAlbumModel().getState(this.watchInfo.getId()) == AlbumModel.REMOTE_CAMERA_STATE.Waiting) {
            this.actionButton.setText(this.getString(2131755767));
            this.actionButton.setTextColor(this.getResources().getColor(2131099822));
            this.actionButton.setBackground(this.getResources().getDrawable(2131230877));
            this.actionButton.setClickable(false);
            this.actionButton.setEnabled(false);
        }
        else {
            this.actionButton.setText(this.getString(2131755763));
            this.actionButton.setTextColor(this.getResources().getColor(2131099821));
            this.actionButton.setBackground(this.getResources().getDrawable(2131230874));
            this.actionButton.setClickable(true);
            this.actionButton.setEnabled(true);
        }
    }

    private void loadPhotos(final boolean refresh) {
        if (this.photos.size() > 0) {
            // The list is kept sorted newest first. Index 0 is the anchor for fetching newer
            // photos (count +15), and the last element is the anchor for older ones (count -15).
            // The sign gives the direction and 15 is the page size.
            this.fetchPhotos(this.photos.get(0).getId(), 15, refresh);
        }
        else {
            // Nothing loaded yet: -2 asks for the first page
            this.fetchPhotos(-2L, -15, refresh);
        }
    }

    private void fetchPhotos(final long fromId, final int count, final boolean refresh) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    if (refresh) {
                        AlbumDetailActivity.this.loadingDialog = LoadingDialogHelper.show(AlbumDetailActivity.this, AlbumDetailActivity.this.loadingDialog);
                    }
                }
                else if (request.isFinished()) {
                    if (AlbumDetailActivity.this.loadingDialog.isShowing()) {
                        LoadingDialogHelper.dismiss(AlbumDetailActivity.this.loadingDialog);
                    }
                    // The load-more spinner is closed before the result is checked, so it also
                    // stops on failure.
                    if (count < 0 && AlbumDetailActivity.this.recyclerView.isLoadingMore()) {
                        AlbumDetailActivity.this.recyclerView.finishLoadMore(false);
                    }
                    if (request.statusCode == 10000) {
                        final ArrayList<PhotoInfo> list = (ArrayList<PhotoInfo>) request.extras.get("photo_list");
                        // Load-more is enabled only when the first page or an older page comes
                        // back full. For example, asking for -15 and getting 9 means no older
                        // photos remain, so the hint and auto load are turned off. Forward fetches
                        // (count > 0) never change paging.
                        if (fromId == -2L || count < 0) {
                            if (list.size() < Math.abs(count)) {
                                AlbumDetailActivity.this.recyclerView.setIsShowLoadMoreHint(false);
                                AlbumDetailActivity.this.recyclerView.setAutoLoadMoreEnable(false);
                            }
                            else {
                                AlbumDetailActivity.this.recyclerView.setIsShowLoadMoreHint(true);
                                AlbumDetailActivity.this.recyclerView.setAutoLoadMoreEnable(true);
                            }
                        }
                        AlbumDetailActivity.this.appendPhotos(list);
                        // The album is marked read and the remote shot counts as delivered only
                        // when new photos arrive on the first page or a forward fetch. Pages of
                        // older photos do not count.
                        if ((fromId == -2L || count > 0) && list.size() > 0) {
                            AppManager.getInstance().getSharedDataModel().clearUnreadPictureCount(AlbumDetailActivity.this.watchInfo.getId(), AlbumDetailActivity.this.albumType);
                            // firstLoad stops the initial fetch from moving a pending remote
                            // capture from Waiting to Success. Only a later fetch that brings new
                            // photos counts as the capture arriving.
                            if (AlbumDetailActivity.this.albumType == 1 && !AlbumDetailActivity.this.firstLoad && AppManager.getInstance().getAlbumModel().getState(AlbumDetailActivity.this.watchInfo.getId()) == AlbumModel.REMOTE_CAMERA_STATE.Waiting) {
                                AppManager.getInstance().getAlbumModel().setState(AlbumDetailActivity.this.watchInfo.getId(), AlbumModel.REMOTE_CAMERA_STATE.Success);
                            }
                        }
                    }
                    else if (refresh) {
                        ErrorDialogs.showErrorCode(AlbumDetailActivity.this, 2131755471, request.statusCode);
                    }
                    // This is cleared after any finished fetch, failed ones included.
                    AlbumDetailActivity.this.firstLoad = false;
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestPicSync(request, this.watchInfo.getId(), this.getPageType(), fromId, count);
    }

    /**
     * Photos are deduplicated by id, because forward and backward pages can overlap with what is
     * already loaded. The list is then re-sorted so the first and last elements stay the newest
     * and oldest anchors.
     */
    private void appendPhotos(final ArrayList<PhotoInfo> list) {
        for (final PhotoInfo ownPhoto : list) {
            boolean exists = false;
            for (final PhotoInfo sharedPhoto : this.photos) {
                if (ownPhoto.getId() == sharedPhoto.getId()) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                this.photos.add(ownPhoto);
            }
        }
        Collections.sort(this.photos, this.photoComparator);
        this.adapter.setPhotos(this.photos);
        this.recyclerView.refreshData();
    }

    /**
     * Album type 1 maps to page type 1. Every other type maps to 2.
     */
    private int getPageType() {
        if (this.albumType == 1) {
            return 1;
        }
        return 2;
    }

    private void deletePhotos(final ArrayList<Long> ids) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    AlbumDetailActivity.this.loadingDialog = LoadingDialogHelper.show(AlbumDetailActivity.this, AlbumDetailActivity.this.loadingDialog);
                }
                else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(AlbumDetailActivity.this.loadingDialog);
                    if (request.statusCode == 10000) {
                        // manageText holds exitEditListener while in edit mode, so this click
                        // leaves selection mode before the deleted photos are removed.
                        AlbumDetailActivity.this.manageText.callOnClick();
                        AlbumDetailActivity.this.removeLocalPhotos(ids);
                        Toast.makeText(AlbumDetailActivity.this, 2131755303, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        ErrorDialogs.showErrorCode(AlbumDetailActivity.this, 2131755471, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestPicDelete(request, this.watchInfo.getId(), ids);
    }

    private void removeLocalPhotos(final ArrayList<Long> photoIds) {
        for (final long photoId : photoIds) {
            for (final PhotoInfo ownPhoto : this.photos) {
                if (ownPhoto.getId() == photoId) {
                    // The break right after remove ends iteration over the list just modified, so
                    // the iterator is never advanced again. Ids that are not loaded are skipped.
                    this.photos.remove(ownPhoto);
                    break;
                }
            }
        }
        this.adapter.setPhotos(this.photos);
        this.recyclerView.refreshData();
        // With nothing left there is no anchor id, so loadPhotos falls back to the first-page
        // request. Load-more stays off until that page proves more exist.
        if (this.photos.size() <= 0) {
            this.recyclerView.setIsShowLoadMoreHint(false);
            this.recyclerView.setAutoLoadMoreEnable(false);
            this.loadPhotos(true);
        }
    }

    private void savePhotos() {
        // Before API 23, storage permission is granted at install time. From API 23 it is
        // requested at runtime, and the save resumes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                this.saveSelectedPhotos();
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 1001);
            }
        }
        else {
            this.saveSelectedPhotos();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // 1001 must match the request code used in savePhotos. An empty grantResults, as when the
        // request is interrupted, is treated as a denial.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                this.saveSelectedPhotos();
            }
            else {
                new CustomDialog.Builder(this).setTitle(2131755471).setMessage(2131756071).setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        dialog.dismiss();
                    }
                }).show();
            }
        }
    }

    private void saveSelectedPhotos() {
        final Set<Long> selected = new HashSet<Long>();
        final Set<Long> failed = new HashSet<Long>();
        selected.addAll(this.adapter.getSelectedIds());
        final int selectedCount = selected.size();
        // An empty selection returns before any loading dialog or thread.
        if (selectedCount <= 0) {
            return;
        }
        this.loadingDialog = LoadingDialogHelper.show(this, this.loadingDialog);
        final ArrayList<PhotoInfo> loadedPhotos = new ArrayList<PhotoInfo>(this.photos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each selected id is matched against the loaded photos. An id with no loaded
                // photo is neither saved nor counted as failed.
                for (final long photoId : selected) {
                    for (final PhotoInfo photo : loadedPhotos) {
                        if (photoId == photo.getId() && !AlbumDetailActivity.this.exportPhoto(photo, selectedCount)) {
                            failed.add(photo.getId());
                        }
                    }
                }
                AlbumDetailActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogHelper.dismiss(AlbumDetailActivity.this.loadingDialog);
                        if (failed.size() > 0) {
                            // Photos that failed to save are passed to the adapter through
                            // setPendingIds, and the toast reports how many failed.
                            AlbumDetailActivity.this.adapter.setPendingIds(failed);
                            Toast.makeText(AlbumDetailActivity.this, String.format(AlbumDetailActivity.this.getString(2131755316), failed.size()), Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(AlbumDetailActivity.this, AlbumDetailActivity.this.getString(2131755313), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
        // This runs on the UI thread right after the worker starts, so edit mode is left while
        // saving is still going on. The worker uses its own copy of the selected ids.
        this.manageText.callOnClick();
    }

    /**
     * A locally cached copy is used first. Otherwise the photo is downloaded only when exactly one
     * is selected, and with several selected an uncached photo fails.
     */
    private boolean exportPhoto(final PhotoInfo photo, final int selectedCount) {
        final String photoPath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(this.watchInfo.getId(), String.valueOf(photo.getId()));
        if (!TextUtils.isEmpty(photoPath)) {
            return this.copyToGallery(this, new File(photoPath));
        }
        // Only a single selected photo is fetched from its URL when not cached locally
        if (selectedCount == 1) {
            return this.copyToGallery(this, AppManager.getInstance().getAlbumModel().loadPhotoFile(this, photo.getDownloadFileUrl()));
        }
        return false;
    }

    /**
     * The grid is only redrawn here. The photo list is not refetched.
     */
    public void syncUserInfo() {
        this.recyclerView.refreshData();
    }

    public WatchInfo getWatchInfo() {
        return this.watchInfo;
    }

    /**
     * This swaps the tab icons and label colours between the transparent and opaque header styles.
     */
    public void setTransparentStatusBar(final boolean transparent) {
        if (transparent) {
            this.leftIcon.setImageResource(2131230816);
            this.rightIcon.setImageResource(2131230814);
            this.leftLabel.setTextColor(this.getResources().getColor(2131099851));
            this.rightLabel.setTextColor(this.getResources().getColor(2131099851));
        }
        else {
            this.leftIcon.setImageResource(2131230817);
            this.rightIcon.setImageResource(2131230815);
            this.leftLabel.setTextColor(this.getResources().getColor(2131099852));
            this.rightLabel.setTextColor(this.getResources().getColor(2131099852));
        }
    }

    /**
     * The whole loaded list goes to the preview. The request code 24 must match onActivityResult,
     * which removes the photos the preview reports as deleted.
     */
    public void openPreview(final long photoId) {
        final Intent intent = new Intent(this, PhotoPreviewActivity.class);
        intent.putExtra("INTENT_KEY_CURRENT_PHOTO_ID", photoId);
        intent.putExtra("INTENT_KEY_PHOTO_LIST", this.photos);
        intent.putExtra("INTENT_KEY_ALBUM_TYPE", this.albumType);
        this.startActivityForResult(intent, 24);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a RESULT_OK reply to the preview request with data is handled. Cancelled or
        // unrelated results leave the list unchanged.
        if (requestCode != 24 || resultCode != -1) {
            return;
        }
        if (data == null) {
            return;
        }
        for (final PhotoInfo deletedPhoto : (ArrayList<PhotoInfo>)data.getSerializableExtra("INTENT_KEY_DELETE_PHOTO_LIST")) {
            for (final PhotoInfo ownPhoto : this.photos) {
                if (deletedPhoto.getId() == ownPhoto.getId()) {
                    this.photos.remove(ownPhoto);
                    break;
                }
            }
        }
        this.adapter.setPhotos(this.photos);
        this.recyclerView.refreshData();
        // As with deletion here, an emptied list triggers a first-page reload.
        if (this.photos.size() <= 0) {
            this.recyclerView.setIsShowLoadMoreHint(false);
            this.recyclerView.setAutoLoadMoreEnable(false);
            this.loadPhotos(true);
        }
    }

    public boolean copyToGallery(final Context context, final File sourceFile) {
        try {
            // Copies go to a folder named after the app string under external storage. A random
            // UUID name means repeated saves of the same photo never overwrite each other.
            final File destDirectory = new File(Environment.getExternalStorageDirectory(), AppManager.getInstance().getContext().getString(R.string.app_name));
            if (!destDirectory.exists()) {
                destDirectory.mkdirs();
            }
            final String filename = UUID.randomUUID() + ".jpg";
            final File destFile = new File(destDirectory, filename);
            final InputStream in = new FileInputStream(sourceFile);
            final FileOutputStream out = new FileOutputStream(destFile);
            final byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
            // The media scanner broadcast makes the new file show up in gallery apps.
            context.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(destFile)));
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
