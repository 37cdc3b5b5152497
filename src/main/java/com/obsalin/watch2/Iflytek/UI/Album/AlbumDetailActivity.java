/*
 * Shows the current watch's photos in a three-column grid, in remote-shoot mode when the intent's
 * album type is 1 and in watch-album mode otherwise. Pages of photos come from the album model
 * through RequestTask callbacks and are merged into photoList with no duplicate ids, sorted by
 * descending id. Pull-to-refresh asks for photos around the first id, and load-more asks for a
 * page anchored at the last id. The toolbar's right option switches a select mode in which the
 * chosen photos are copied to a public folder on a worker thread or deleted on the server. Model
 * subjects push camera-state and album-change events that trigger quiet reloads, and these
 * subscriptions are keyed by toString() and released in onDestroy.
 */
package com.obsalin.watch2.Iflytek.UI.Album;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.LoadMoreRecyclerView;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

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

/**
 * 相册详情页
 * 手表相册、远程拍照相册
 */

public class AlbumDetailActivity extends BaseActivity {

    /**
     * Passed to requestPermissions in checkStoragePermission and matched in
     * onRequestPermissionsResult, so the two values must stay equal.
     */
    private final static int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_album);
        // Order matters: initViews reads albumType from the intent and creates the adapter, and
        // initData and observeCameraState both depend on those.
        initViews();
        initData();
        observeCameraState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the subscriptions added under this same toString() key in observeCameraState,
        // so the model subjects stop calling into a destroyed activity.
        SubscriptionManager.unsubscribe(toString());
    }

    /**
     * 监听远程拍照状态和相册变化
     */
    private void observeCameraState() {
        //远程拍照
        if (albumType == 1) {
            // In remote-shoot mode the album model's camera state drives the screen. Success
            // reloads quietly, Fail and TimeOut show an alert, and all three refresh the shoot
            // button so it leaves its disabled waiting look. Other states are ignored.
            Subscription subscription = AppManager.getInstance().getAlbumModel().remoteCameraStateSubject.a(new rx.a.b<AlbumModel.REMOTE_CAMERA_STATE>() {
                @Override
                public void a(AlbumModel.REMOTE_CAMERA_STATE cameraState) {
                    switch (cameraState) {
                        case Success:
                            // false means no loading dialog, and request errors are not toasted
                            // for this reload.
                            loadPhotos(false);
                            updateRemoteShootButton();
                            break;
                        case Fail:
                            new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this).setTitle(R.string.hint)
                                    .setMessage(R.string.remote_shoot_failed).setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                            updateRemoteShootButton();
                            break;
                        case TimeOut:
                            new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this).setTitle(R.string.hint)
                                    .setMessage(R.string.remote_shoot_over_time)
                                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }).show();
                            updateRemoteShootButton();
                            break;
                        default:
                            break;
                    }
                }
            });
            SubscriptionManager.add(toString(), subscription);
        } else {//手表相册
            // In watch-album mode any pushed change triggers a quiet reload, and the integer value
            // itself is not used.
            Subscription subscription = AppManager.getInstance().getAlbumModel().albumChangedSubject.a(new rx.a.b<Integer>() {
                @Override
                public void a(Integer num) {
                    loadPhotos(false);
                }
            });
            SubscriptionManager.add(toString(), subscription);
        }
    }

    /**
     * 界面绑定和事件监听
     */
    private void initViews() {
        //获取绑定界面
        optionLeftText = (TextView) findViewById(R.id.tv_toolbar_option_left);
        optionRightText = (TextView) findViewById(R.id.tv_toolbar_option_right);
        backButton = (ImageView) findViewById(R.id.iv_toolbar_back);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_container);
        operationLayout = (LinearLayout) findViewById(R.id.ll_operation);
        remoteShootButton = (Button) findViewById(R.id.btn_remote_shoot);
        recyclerView = (LoadMoreRecyclerView) findViewById(R.id.rv_album);
        downloadIcon = (ImageView) findViewById(R.id.iv_download);
        deleteIcon = (ImageView) findViewById(R.id.iv_delete);
        downloadText = (TextView) findViewById(R.id.tv_download);
        deleteText = (TextView) findViewById(R.id.tv_delete);
        LinearLayout downloadOperation = (LinearLayout) findViewById(R.id.ll_download);
        LinearLayout deleteOperation = (LinearLayout) findViewById(R.id.ll_delete);
        TextView toolbarTitle = (TextView) findViewById(R.id.tv_toolbar_title);
        //获取相册类型
        albumType = getIntent().getIntExtra("INTENT_KEY_ALBUM_TYPE", 1);
        //判断相册类型
        if (albumType == 1) {
            toolbarTitle.setText(R.string.remote_shoot_album);
            //更新远程拍照按钮
            updateRemoteShootButton();
            //设置远程拍照点击监听
            remoteShootButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startRemoteShoot();
                }
            });
        } else {
            toolbarTitle.setText(R.string.watch_album);
            remoteShootButton.setVisibility(View.GONE);
            // Only an admin of the current watch gets the delete row here; in remote-shoot mode
            // the row keeps whatever visibility the layout gives it.
            if (watchInfo != null && watchInfo.isAdmin()) {
                deleteOperation.setVisibility(View.VISIBLE);
            } else {
                deleteOperation.setVisibility(View.GONE);
            }
        }
        //设置下载点击监听动作
        downloadOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkStoragePermission();
            }
        });
        //设置删除点击监听
        deleteOperation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //将选中的图片放入一个新的表中
                final ArrayList<Long> selectedList = new ArrayList<>();
                // The selected ids are captured in a new list that the confirm handler below
                // passes to deletePhotos; with nothing selected, the click does nothing.
                selectedList.addAll(albumAdapter.getSelectedIds());
                //判断列表是否有选中元素
                if (selectedList.size() > 0) {
                    //弹出提示框
                    String msg = String.format(getString(R.string
                            .confirm_delete_select_photo), selectedList.size());
                    // The confirmation message is formatted with the number of selected photos.
                    new CommonDialog.AlertDialogBuilder(AlbumDetailActivity.this).setTitle(R.string.hint)
                            .setMessageText(msg)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //删除图片
                                    deletePhotos(selectedList);
                                    //关闭提示框
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The right option starts with the select listener, and the select and cancel listeners
        // swap each other in as they run.
        optionRightText.setOnClickListener(selectClickListener);
        //下拉刷新监听
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_line_1));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once; progress is shown instead by the loading
                // dialog that loadPhotos(true) opens.
                refreshLayout.setRefreshing(false);
                loadPhotos(true);
            }
        });
        //初始化列表
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager
                .VERTICAL));
        // Spacing uses the same column count of 3 as the staggered layout manager above.
        recyclerView.addItemDecoration(new GridSpacingDecoration(3, (int) getResources().getDimension
                (R.dimen.size_10)));
        albumAdapter = new AlbumAdapter(this);
        recyclerView.setAdapter(albumAdapter);
        // Load-more starts off; requestPhotoList turns it on when an initial or paging result
        // returns a full page.
        recyclerView.setIsShowLoadMoreHint(false);
        recyclerView.setAutoLoadMoreEnable(false);
        recyclerView.setLoadMoreListener(new LoadMoreRecyclerView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // After a one-second delay this requests a page anchored at the last entry, which
                // holds the smallest id because photoList is sorted in descending order. The count
                // of -15 marks it as a paging request in requestPhotoList.
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // With no photos there is no anchor id, so the request is skipped.
                        if (photoList.size() > 0) {
                            PhotoInfo photoInfo = photoList.get(photoList.size() - 1);
                            requestPhotoList(photoInfo.getId(), -15, true);
                        }
                    }
                }, 1000);
            }
        });
    }

    /**
     * watchInfo is already set by the instance initializer. It is dereferenced here without a
     * check, and clearing the notification uses albumType from initViews.
     */
    private void initData() {
        //同步手表状态
        syncWatchState();
        //加载图片
        loadPhotos(true);
        //清除相册新通知
        AppManager.getInstance().getNotificationModel().clearAlbumNotification(watchInfo.getId(), albumType);
    }

    //同步手表状态
    private void syncWatchState() {
        // Shows the shared loading dialog while the sync is in Getting state and dismisses it once
        // finished. The result code is not acted on here.
        final RequestTask requestTask = new RequestTask();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    // LoadingDialogs.show takes the previous dialog and returns the one to keep.
                    // The single loadingDialog field is shared by every request on this screen.
                    loadingDialog = LoadingDialogs.show(AlbumDetailActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (requestTask.resultCode == 10000) {
                    }
                }
            }
        };
        requestTask.callbacks.add(callback);
        AppManager.getInstance().getWatchStateModel().syncWatchState(requestTask);
    }

    //开始远程拍摄
    private void startRemoteShoot() {
        // Asks the model to trigger the watch camera. On result 10000 the button is refreshed from
        // the model's stored state for this watch; any other code is shown as an error toast.
        final RequestTask requestTask = new RequestTask();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(AlbumDetailActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (requestTask.resultCode == 10000) {
                        updateRemoteShootButton();
                    } else {
                        ToastUtils.showError(AlbumDetailActivity.this, R.string.hint, requestTask.resultCode);
                    }
                }
            }
        };
        requestTask.callbacks.add(callback);
        AppManager.getInstance().getAlbumModel().requestRemoteShoot(requestTask, watchInfo.getId());
    }

    //更新远程拍照按钮
    private void updateRemoteShootButton() {
        // Waiting gives a grey, disabled "underway" button so a second shot cannot be requested;
        // any other state gives the clickable blue one.
        if (AppManager.getInstance().getAlbumModel().getRemoteCameraState(watchInfo.getId()) == AlbumModel.REMOTE_CAMERA_STATE.Waiting) {
            remoteShootButton.setText(getString(R.string.remote_shoot_underway));
            remoteShootButton.setTextColor(getResources().getColor(R.color.text_color_button_3));
            remoteShootButton.setBackground(getResources().getDrawable(R.drawable.base_bg_grey_radius_10));
            remoteShootButton.setClickable(false);
            remoteShootButton.setEnabled(false);
        } else {
            remoteShootButton.setText(getString(R.string.remote_shoot));
            remoteShootButton.setTextColor(getResources().getColor(R.color.text_color_button_2));
            remoteShootButton.setBackground(getResources().getDrawable(R.drawable.base_bg_blue_radius_10));
            remoteShootButton.setClickable(true);
            remoteShootButton.setEnabled(true);
        }
    }

    //加载图片列表
    private void loadPhotos(boolean showLoading) {
        // With photos present this asks for 15 photos from the newest id, for example
        // requestPhotoList(90, 15, ...) when ids are [90, 85, 70]. With an empty list it sends -2
        // and -15, which requestPhotoList handles as the initial load.
        if (photoList.size() > 0) {
            long photoId = photoList.get(0).getId();
            requestPhotoList(photoId, 15, showLoading);
        } else {
            requestPhotoList(-2, -15, showLoading);
        }
    }

    //请求图片列表
    private void requestPhotoList(final long photoId, final int count, final boolean showLoading) {
        // The callback handles dialog, load-more state, merging, notification clearing and
        // remote-shot detection when the request finishes. The request type, anchor id and count
        // all go to the album model.
        final RequestTask requestTask = new RequestTask();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    if (showLoading) {
                        loadingDialog = LoadingDialogs.show(AlbumDetailActivity.this, loadingDialog);
                    }
                } else if (requestTask.isFinished()) {
                    if (loadingDialog.isShowing()) {
                        LoadingDialogs.dismiss(loadingDialog);
                    }
                    // Only negative-count requests, the initial load and paging, end a load-more
                    // spinner.
                    if (count < 0 && recyclerView.isLoadingMore()) {
                        recyclerView.setLoadingMore(false);
                    }
                    if (requestTask.resultCode == 10000) {
                        //获取请求结果
                        @SuppressWarnings("unchecked")
                        ArrayList<PhotoInfo> list = (ArrayList<PhotoInfo>) requestTask.resultData.get("photo_list");
                        // The load-more hint is recomputed only for initial or paging results. A
                        // short page means nothing is left: with count -15, 9 results give 9 < 15
                        // and paging turns off, while 15 results keep it on.
                        if (photoId == -2 || count < 0) {
                            if (list.size() < Math.abs(count)) {
                                recyclerView.setIsShowLoadMoreHint(false);
                                recyclerView.setAutoLoadMoreEnable(false);
                            } else {
                                recyclerView.setIsShowLoadMoreHint(true);
                                recyclerView.setAutoLoadMoreEnable(true);
                            }
                        }
                        addPhotos(list);
                        // For initial or refresh results that brought photos, the album
                        // notification is cleared. In remote mode, a photo arriving after the
                        // first load while the state is Waiting is taken as the remote shot
                        // landing and marked Success. firstLoad keeps the opening load from doing
                        // this.
                        if (photoId == -2 || count > 0) {
                            if (list.size() > 0) {
                                //清除相册新通知
                                AppManager.getInstance().getNotificationModel().clearAlbumNotification(watchInfo.getId(), albumType);
                                //更新远程拍照状态
                                if (albumType == 1 && !firstLoad && AppManager.getInstance().getAlbumModel().getRemoteCameraState(watchInfo.getId()) == AlbumModel.REMOTE_CAMERA_STATE.Waiting) {
                                    AppManager.getInstance().getAlbumModel().setRemoteCameraState(watchInfo.getId(), AlbumModel.REMOTE_CAMERA_STATE.Success);
                                }
                            }
                        }
                    } else if (showLoading) {
                        // Failures are toasted only for requests that showed a dialog; quiet
                        // reloads fail silently.
                        ToastUtils.showError(AlbumDetailActivity.this, R.string.hint, requestTask.resultCode);
                    }
                    // Cleared after the first finished request whatever its result, so later
                    // refreshes can mark a remote shot as successful.
                    firstLoad = false;
                }
            }
        };
        requestTask.callbacks.add(callback);
        // getRequestType maps the album mode to the model's type code.
        AppManager.getInstance().getAlbumModel().requestPhotoList(requestTask, watchInfo.getId(), getRequestType(), photoId, count);
    }

    //向列表中添加图片
    private void addPhotos(ArrayList<PhotoInfo> photos) {
        //先去重
        for (PhotoInfo newPhoto : photos) {
            // Duplicates are dropped by id, and an existing entry keeps its old object. For
            // example, ids [10, 8] merged with [12, 8] become [12, 10, 8] after the sort below.
            boolean isExist = false;
            for (PhotoInfo oldPhoto : photoList) {
                if (newPhoto.getId() == oldPhoto.getId()) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) {
                photoList.add(newPhoto);
            }
        }
        //排序
        Collections.sort(photoList, photoComparator);
        //刷新列表
        albumAdapter.setPhotoList(photoList);
        // The adapter gets the same list instance, so the view is redrawn after each change to it.
        recyclerView.notifyDataChanged();
    }

    //获取请求类型,1表示的是远程拍摄，2表示的是手表相册
    private int getRequestType() {
        // Any album type other than 1 is sent as 2.
        return albumType == 1 ? 1 : 2;
    }

    //删除图片
    private void deletePhotos(final ArrayList<Long> ids) {
        // On result 10000, callOnClick runs the listener the right option currently holds; after a
        // delete from select mode that is cancelClickListener, so select mode ends before the
        // photos are removed locally.
        final RequestTask requestTask = new RequestTask();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onStateChanged() {
                if (requestTask.requestState == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(AlbumDetailActivity.this, loadingDialog);
                } else if (requestTask.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (requestTask.resultCode == 10000) {
                        //重置操作面板
                        optionRightText.callOnClick();
                        //刷新列表
                        removePhotos(ids);
                        Toast.makeText(AlbumDetailActivity.this, R.string.delete_success, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        ToastUtils.showError(AlbumDetailActivity.this, R.string.hint, requestTask.resultCode);
                    }
                }
            }
        };
        requestTask.callbacks.add(callback);
        AppManager.getInstance().getAlbumModel().requestDeletePhotos(requestTask, watchInfo.getId(), ids);
    }

    //从列表中移除图片
    private void removePhotos(ArrayList<Long> ids) {
        // Breaking right after remove is required, because continuing to iterate an ArrayList
        // changed mid-loop would throw ConcurrentModificationException. Ids are unique in
        // photoList, so one match per id is enough.
        for (long deleteId : ids) {
            for (PhotoInfo photo : photoList) {
                if (deleteId == photo.getId()) {
                    photoList.remove(photo);
                    break;
                }
            }
        }
        albumAdapter.setPhotoList(photoList);
        recyclerView.notifyDataChanged();
        // When the list is emptied, paging is turned off and loadPhotos falls back to the initial
        // -2 request because no anchor is left.
        if (photoList.size() <= 0) {
            recyclerView.setIsShowLoadMoreHint(false);
            recyclerView.setAutoLoadMoreEnable(false);
            loadPhotos(true);
        }
    }

    //检查权限
    private void checkStoragePermission() {
        // Runtime permission is needed from API 23 on; earlier versions grant it at install time,
        // so saving starts directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                //执行下载选中照片
                saveSelectedPhotos();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            //执行下载选中照片
            saveSelectedPhotos();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_EXTERNAL_STORAGE:
                // An empty grantResults array, as when the request is interrupted, is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveSelectedPhotos();
                } else {
                    new CommonDialog.AlertDialogBuilder(this).setTitle(R.string.hint)
                            .setMessage(R.string.write_external_no_permission_hint)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            }).show();
                }
                break;
            default:
                break;
        }
    }

    //保存选中的图片
    private void saveSelectedPhotos() {
        // Both sets and the photoList copy are taken on the UI thread before the worker starts.
        // The worker then reads only these and never photoList or the adapter. Ids that fail to
        // save are gathered in failedIds.
        final Set<Long> failedIds = new HashSet<>();
        final Set<Long> selectedPhotoIds = new HashSet<>();
        selectedPhotoIds.addAll(albumAdapter.getSelectedIds());
        final int selectedCount = selectedPhotoIds.size();
        if (selectedCount > 0) {
            loadingDialog = LoadingDialogs.show(this, loadingDialog);
            final ArrayList<PhotoInfo> photoSnapshot = new ArrayList<>(photoList);
            // File copying runs off the UI thread, and the result is posted back with
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean isSuccess;
                    for (long id : selectedPhotoIds) {
                        for (PhotoInfo photo : photoSnapshot) {
                            if (id == photo.getId()) {
                                // selectedCount lets saveAlbumPhoto download an uncached photo
                                // only when exactly one is selected. With several selected,
                                // uncached photos are recorded as failures.
                                isSuccess = saveAlbumPhoto(photo, selectedCount);
                                if (!isSuccess) {
                                    failedIds.add(photo.getId());
                                }
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialogs.dismiss(loadingDialog);
                            if (failedIds.size() > 0) {
                                // Failed ids go back to the adapter, and the toast reports how
                                // many failed.
                                albumAdapter.markFailedIds(failedIds);
                                String errorMsg = String.format(getString(R.string.download_with_failed), failedIds.size());
                                Toast.makeText(AlbumDetailActivity.this, errorMsg,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AlbumDetailActivity.this, getString(R.string.download_complete),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
            // Select mode ends right after the worker starts; the worker still saves the ids it
            // captured.
            optionRightText.callOnClick();
        }
    }

    //保存一张图片，本地没有缓存时只在仅选中一张的情况下下载
    private boolean saveAlbumPhoto(PhotoInfo photoInfo, int selectedCount) {
        boolean isSuccess = false;
        // The local cache path is looked up by watch id and photo id; an empty result means the
        // photo is not cached.
        String filePath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(watchInfo.getId(), String.valueOf(photoInfo.getId()));
        if (!TextUtils.isEmpty(filePath)) {
            isSuccess = saveImageToGallery(this, new File(filePath));
        } else if (selectedCount == 1) {
            // This download runs on the worker thread that calls saveAlbumPhoto. If no file comes
            // back, new FileInputStream throws inside saveImageToGallery and the photo counts as
            // failed.
            File file = AppManager.getInstance().getAlbumModel().downloadPhoto(this, photoInfo.getDownloadFileUrl());
            isSuccess = saveImageToGallery(this, file);
        }
        return isSuccess;
    }

    //选择按钮点击事件
    private View.OnClickListener selectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Enters select mode: the back button gives way to a select-all option, the
            // remote-shoot button is hidden, and the right option becomes Cancel.
            backButton.setVisibility(View.GONE);
            optionLeftText.setVisibility(View.VISIBLE);
            if (albumType == 1) {
                remoteShootButton.setVisibility(View.GONE);
            }
            //设置全选点击事件
            optionLeftText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    albumAdapter.selectAll();
                }
            });
            optionRightText.setText(R.string.cancel);
            optionRightText.setOnClickListener(cancelClickListener);
            //开始选择模式
            albumAdapter.setSelectMode(true);
            operationLayout.setVisibility(View.VISIBLE);
        }
    };

    //取消按钮点击事件
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        // Undoes every view change selectClickListener made and hands the right option back to it.
        @Override
        public void onClick(View view) {
            backButton.setVisibility(View.VISIBLE);
            optionLeftText.setVisibility(View.GONE);
            if (albumType == 1) {
                remoteShootButton.setVisibility(View.VISIBLE);
            }
            optionRightText.setText(R.string.select);
            optionRightText.setOnClickListener(selectClickListener);
            //取消选择模式
            albumAdapter.setSelectMode(false);
            operationLayout.setVisibility(View.GONE);
        }
    };

    //成员变量
    private WatchInfo watchInfo;
    /**
     * 1 for the remote-shoot album, any other value for the watch album; set once from the intent
     * in initViews.
     */
    private int albumType;
    /**
     * Shared by all requests and by saving; replaced through LoadingDialogs.show each time.
     */
    private LoadingDialog loadingDialog;
    private SwipeRefreshLayout refreshLayout;
    private TextView optionLeftText;
    private TextView optionRightText;
    private TextView downloadText;
    private TextView deleteText;
    private ImageView backButton;
    private ImageView downloadIcon;
    private ImageView deleteIcon;
    private LinearLayout operationLayout;
    private Button remoteShootButton;
    private AlbumAdapter albumAdapter;
    private LoadMoreRecyclerView recyclerView;
    /**
     * Ids are kept unique and in descending order by addPhotos. The list feeds the adapter and is
     * sent whole to the preview screen.
     */
    private ArrayList<PhotoInfo> photoList = new ArrayList<>();
    private boolean firstLoad = true;//第一次加载图片列表
    /**
     * Sorts by descending id with explicit comparisons instead of subtraction, so large long ids
     * cannot overflow an int result. For example, compare(5, 9) returns 1, so 9 is placed first.
     */
    private Comparator<PhotoInfo> photoComparator = new Comparator<PhotoInfo>() {
        @Override
        public int compare(PhotoInfo photo1, PhotoInfo photo2) {
            return compareById(photo1, photo2);
        }

        //按照图片id排序，降序，大的在前
        public int compareById(PhotoInfo photo1, PhotoInfo photo2) {
            if (photo1.getId() > photo2.getId()) {
                return -1;
            } else if (photo1.getId() < photo2.getId()) {
                return 1;
            } else {
                return 0;
            }
        }
    };

    {
        // The instance initializer runs before onCreate, so watchInfo holds whichever watch was
        // current when the activity was created.
        watchInfo = AppManager.getInstance().getWatchManager().getCurrentWatchInfo();
    }

    //刷新列表
    public void refreshUserInfo() {
        // Only redraws the list from the adapter's existing data.
        recyclerView.notifyDataChanged();
    }

    public WatchInfo getWatchInfo() {
        return watchInfo;
    }

    //切换下载、删除按钮的可用样式
    public void setTranslucentStatusBar(boolean isTranslucent) {
        // true gives the normal download and delete icons with the tab_3 text colour; false gives
        // the disabled icons with tab_4.
        if (isTranslucent) {
            downloadIcon.setImageResource(R.drawable.album_download);
            deleteIcon.setImageResource(R.drawable.album_delete);
            downloadText.setTextColor(getResources().getColor(R.color.text_color_tab_3));
            deleteText.setTextColor(getResources().getColor(R.color.text_color_tab_3));
        } else {
            downloadIcon.setImageResource(R.drawable.album_download_disabled);
            deleteIcon.setImageResource(R.drawable.album_delete_disabled);
            downloadText.setTextColor(getResources().getColor(R.color.text_color_tab_4));
            deleteText.setTextColor(getResources().getColor(R.color.text_color_tab_4));
        }
    }

    /**
     * Request code 24 must match the check in onActivityResult, which removes any photos the
     * preview reports as deleted.
     */
    public void openPreview(long photoId) {
        Intent intent = new Intent(this, PhotoPreviewActivity.class);
        intent.putExtra("INTENT_KEY_CURRENT_PHOTO_ID", photoId);
        intent.putExtra("INTENT_KEY_PHOTO_LIST", photoList);
        intent.putExtra("INTENT_KEY_ALBUM_TYPE", albumType);
        startActivityForResult(intent, 24);
    }

    //页面返回结果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply with data is handled. Deleted photos are removed by id, breaking
        // after each match as in removePhotos, and an emptied list triggers a fresh initial load.
        if (requestCode == 24) {
            if (resultCode == RESULT_OK && data != null) {
                @SuppressWarnings("unchecked")
                ArrayList<PhotoInfo> deletePhotos = (ArrayList<PhotoInfo>) data.getSerializableExtra(
                        "INTENT_KEY_DELETE_PHOTO_LIST");
                for (PhotoInfo deletePhoto : deletePhotos) {
                    for (PhotoInfo photo : photoList) {
                        if (deletePhoto.getId() == photo.getId()) {
                            photoList.remove(photo);
                            break;
                        }
                    }
                }
                albumAdapter.setPhotoList(photoList);
                recyclerView.notifyDataChanged();
                if (photoList.size() <= 0) {
                    recyclerView.setIsShowLoadMoreHint(false);
                    recyclerView.setAutoLoadMoreEnable(false);
                    loadPhotos(true);
                }
            }
        }
    }

    //保存一张图片
    public boolean saveImageToGallery(Context context, File scrFile) {
        try {

            // Copies go to a folder named after the app under the external storage root, and the
            // folder is created if it does not exist.
            File file1 = new File(Environment.getExternalStorageDirectory(), AppManager
                    .getInstance().getAppContext().getString(R.string.app_name));
            if (!file1.exists()) {
                file1.mkdirs();
            }

            // A random UUID name means saving the same photo again adds a new copy instead of
            // overwriting an earlier one.
            String filename = UUID.randomUUID() + ".jpg";

            File desFile = new File(file1, filename);

            InputStream in = new FileInputStream(scrFile);
            FileOutputStream out = new FileOutputStream(desFile);

            // 复制文件内容
            byte[] buf = new byte[1024];
            int len;
            // The file is copied in 1 KB chunks until read returns -1 at end of file.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }

            in.close();
            out.close();

            // 通知图库更新
            Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(desFile));
            // The media-scanner broadcast makes the new file appear in the device gallery.
            context.sendBroadcast(scannerIntent);

            return true;
        } catch (Exception e) {
            // Any exception, including a missing source file, is printed, and the method then
            // returns false so the caller counts the photo as failed.
            e.printStackTrace();
        }
        return false;
    }
}
