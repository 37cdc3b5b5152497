/*
 * Shows the album photos passed in through the launching intent in a swipeable pager, with the
 * current photo's creation time in the toolbar title. The pager adapter loads each page from a
 * locally cached path when one exists; otherwise it downloads the photo on a background thread and
 * caches it. Saving checks the storage permission, gets a file off the UI thread, then copies it
 * into an app folder on external storage and asks the media scanner to index it. Deleting sends a
 * server request for the current photo. Each deleted photo is collected and returned as the
 * activity result when the user backs out or the last photo is removed.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.e_2;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.util.ToastUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class PhotoPreviewActivity extends BaseActivity
{
    private TextView titleView;
    private ViewPager viewPager;
    private LinearLayout operationLayout;
    private PhotoPagerAdapter pagerAdapter;
    /**
     * Backing list for the pager; pages read it by position, so it must stay in step with the
     * adapter through notifyDataSetChanged.
     */
    private ArrayList<PhotoInfo> photoList = new ArrayList<>();
    /**
     * Photos removed from the server during this session, sent back to the caller under
     * INTENT_KEY_DELETE_PHOTO_LIST.
     */
    private ArrayList<PhotoInfo> deletedPhotos = new ArrayList<>();
    /**
     * Read once when the activity object is constructed; its id keys the local photo cache, the
     * delete request and the download path lookup.
     */
    final WatchInfo watchInfo = AppManager.getInstance().getWatchInfoModel().getCurrentWatchInfo();

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be inflated before refreshUserInfo looks up views, and that method
        // creates pagerAdapter, which initData needs.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);
        refreshUserInfo();
        initData();
    }

    /**
     * Binds the toolbar, the download and delete actions, the pager and its listeners.
     */
    private void refreshUserInfo()
    {
        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        viewPager = (ViewPager) findViewById(R.id.vp_photo);
        operationLayout = (LinearLayout) findViewById(R.id.ll_operation);

        ImageView backButton = (ImageView) findViewById(R.id.iv_toolbar_back);
        LinearLayout downloadLayout = (LinearLayout) findViewById(R.id.ll_download);
        LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.ll_delete);

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        // 相册类型为 2 时，仅管理员可见“删除”按钮
        int intExtra = getIntent().getIntExtra("INTENT_KEY_ALBUM_TYPE", 1);
        // The admin check only runs when the album type extra is 2; for any other value, including
        // the default of 1, the delete button keeps the visibility set by the layout.
        if (intExtra == 2)
        {

            if (watchInfo != null && watchInfo.isAdmin())
            {
                deleteLayout.setVisibility(View.VISIBLE);

            }
            else
            {
                deleteLayout.setVisibility(View.GONE);
            }
        }

        downloadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkPermissionAndDownload();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Deletion goes through a confirmation dialog; only the positive button reaches
                // deleteCurrentPhoto.
                new CommonDialog.AlertDialogBuilder(PhotoPreviewActivity.this)
                        .setTitle(R.string.hint)
                        .setMessage(R.string.confirm_delete_this_photo)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                deleteCurrentPhoto();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

        // The adapter is attached before initData fills photoList, so it starts with a count of
        // zero and is refreshed once the list arrives.
        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Keeps the title in sync with the page the user lands on.
                PhotoInfo photoInfo = photoList.get(position);
                showCreateTime(photoInfo.getCreateTime());
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // Tracks whether a gesture counts as a swipe; onTouch returns false on every path, so the
        // ViewPager still receives and handles every event.
        viewPager.setOnTouchListener(new View.OnTouchListener()
        {
            ViewConfiguration viewConfiguration = ViewConfiguration.get(PhotoPreviewActivity.this);
            // Uses the paging touch slop, the distance the platform requires before a drag counts
            // as a page swipe.
            float touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(viewConfiguration);

            boolean isScrolling = false;
            float downX = 0;
            float downY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    {
                        isScrolling = false;

                        downX = event.getX();
                        downY = event.getY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:
                    {
                        // 横向位移超过翻页阈值或小于纵向位移时视为滑动
                        float absX = Math.abs(event.getX() - downX);
                        float absY = Math.abs(event.getY() - downY);
                        // For example, with a slop of 16 px, a move of 20 px sideways counts as
                        // scrolling, and so does 5 px sideways with 10 px vertical; 5 px sideways
                        // with 2 px vertical does not.
                        if (absX >= touchSlop || absX < absY)
                            isScrolling = true;
                        else
                            isScrolling = false;
                        break;
                    }
                    case MotionEvent.ACTION_UP:
                    {
                        if (isScrolling)
                            return false;
                        break;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Loads the photo list from the intent and selects the photo whose id matches
     * INTENT_KEY_CURRENT_PHOTO_ID.
     */
    private void initData()
    {
        ArrayList<PhotoInfo> photoInfos = (ArrayList<PhotoInfo>) getIntent().getSerializableExtra("INTENT_KEY_PHOTO_LIST");
        photoList.addAll(photoInfos);
        // The adapter must learn the new count before setCurrentItem, otherwise the pager would
        // still see zero pages.
        pagerAdapter.notifyDataSetChanged();

        // When no id matches, including the default of -1, the pager stays on page 0 and the title
        // is not set until a page change.
        int index = 0;
        long currentPhotoId = getIntent().getLongExtra("INTENT_KEY_CURRENT_PHOTO_ID", -1);
        for (PhotoInfo photoInfo : photoList)
        {
            // The loop does not stop at the first match, so if several entries share the id, the
            // last one decides the index and the title.
            if (photoInfo.getId() == currentPhotoId)
            {
                index = photoList.indexOf(photoInfo);
                showCreateTime(photoInfo.getCreateTime());
            }
        }
        viewPager.setCurrentItem(index);
    }

    /**
     * Formats the month, day, hour and minute into the title and shrinks the part after the first
     * line break.
     */
    private void showCreateTime(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar.MONTH is zero-based, so January gives 0 and the +1 shows it as 1.
        String createTime = String.format(getString(R.string.date_time_format),
                calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));

        // When the format has no line break, indexOf returns -1, so the span starts at 0 and the
        // whole title takes the smaller size.
        int dateIndex = createTime.indexOf("\n");
        SpannableString spannableString = new SpannableString(createTime);
        spannableString.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.text_size_11)), dateIndex + 1, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(spannableString);
    }

    /**
     * 检查写入权限并执行下载
     */
    private void checkPermissionAndDownload()
    {
        // Runtime permission checks only exist from Android M onward; older versions were granted
        // the permission at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int writePermissionCheck = ContextCompat.checkSelfPermission(PhotoPreviewActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermissionCheck == PackageManager.PERMISSION_GRANTED)
            {
                downloadCurrentPhoto();
            }
            else
            {
                // The request code 1002 must match the value tested in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(PhotoPreviewActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            }
        }
        else
        {
            downloadCurrentPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        if (requestCode == 1002)
        {
            // An empty result array can come back when the request was interrupted, so it is
            // treated like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                downloadCurrentPhoto();
            }
            else
            {
                CommonDialog.AlertDialogBuilder builder = new CommonDialog.AlertDialogBuilder(PhotoPreviewActivity.this);
                builder.setTitle(R.string.hint)
                        .setMessage(R.string.write_external_no_permission_hint)
                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * 下载并保存当前照片
     */
    private void downloadCurrentPhoto()
    {
        // The position and photo are captured before the thread starts, so a later swipe does not
        // change which photo gets saved.
        final int currentItem = viewPager.getCurrentItem();
        final PhotoInfo photoInfo = photoList.get(currentItem);

        loadingDialog = LoadingDialogs.show(this, loadingDialog);
        // The cache lookup runs on the UI thread; only the network download is moved to the
        // background thread.
        final String localPath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(watchInfo.getId(), String.valueOf(photoInfo.getId()));
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final File file;
                if (!TextUtils.isEmpty(localPath))
                {
                    file = new File(localPath);
                }
                else
                {
                    // This download result is not written into the local cache, unlike the
                    // download done by the pager adapter.
                    file = AppManager.getInstance().getAlbumModel().downloadFile(PhotoPreviewActivity.this, photoInfo.getDownloadFileUrl());
                }

                // Dialog dismissal and the file copy in showDownloadResult both run back on the UI
                // thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        LoadingDialogs.dismiss(loadingDialog);
                        showDownloadResult(file);
                    }
                });
            }
        }).start();
    }

    private void showDownloadResult(File file)
    {
        // A null or missing file makes the FileInputStream constructor throw inside saveToGallery,
        // so it returns false and the failure toast is shown.
        if (saveToGallery(PhotoPreviewActivity.this, file))
            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.download_failed), Toast.LENGTH_SHORT).show();
    }

    /**
     * 删除当前照片
     */
    private void deleteCurrentPhoto()
    {
        // The index is captured now and used when the response arrives; the callback removes
        // whatever photo is at that index then.
        final int position = viewPager.getCurrentItem();
        PhotoInfo photoInfo = photoList.get(position);
        List<Long> deletePhotos = new ArrayList<>();
        deletePhotos.add(photoInfo.getId());

        final RequestTask requestTask = new RequestTask();
        requestTask.callbacks.add(new RequestCallback()
        {
            @Override
            public void onStateChanged()
            {
                // The callback fires on each state change: the loading dialog is shown while the
                // request is in the Getting state, and other states are ignored until the task
                // reports it has finished.
                if (requestTask.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogs.show(PhotoPreviewActivity.this, loadingDialog);
                }
                else
                {
                    if (!requestTask.isFinished())
                        return;

                    LoadingDialogs.dismiss(loadingDialog);
                    // Only a response code of 10000 is treated as success; any other code is
                    // passed to ToastUtils.showError.
                    if (requestTask.responseCode == 10000)
                    {
                        removePhoto(position);
                        Toast.makeText(PhotoPreviewActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        ToastUtils.showError(PhotoPreviewActivity.this, R.string.hint, requestTask.responseCode);
                    }
                }
            }
        });
        AppManager.getInstance().getAlbumModel().requestDeletePhotos(requestTask, watchInfo.getId(), deletePhotos);
    }

    /**
     * Moves the photo at index from photoList into deletedPhotos.
     */
    private void removePhoto(int index)
    {
        deletedPhotos.add(photoList.get(index));
        photoList.remove(index);

        // 照片列表为空时退出
        if (photoList.size() <= 0)
            finishWithDeletedPhotos();

        // With getItemPosition returning POSITION_NONE, this rebuilds every page, so later photos
        // shift down by one position.
        pagerAdapter.notifyDataSetChanged();
    }

    /**
     * Overridden so the deleted list is always attached to the result when the user goes back,
     * including via the toolbar back button, which calls this method.
     */
    @Override
    public void onBackPressed()
    {
        finishWithDeletedPhotos();
    }

    private void finishWithDeletedPhotos()
    {
        Intent intent = new Intent();
        intent.putExtra("INTENT_KEY_DELETE_PHOTO_LIST", deletedPhotos);
        // RESULT_OK is set even when nothing was deleted; the caller receives an empty list in
        // that case.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * 保存文件到系统相册
     */
    public boolean saveToGallery(Context context, File file)
    {
        boolean result = false;
        try
        {
            // The target folder is named after the app and sits in the root of external storage;
            // mkdirs creates any missing parent folders.
            File downloadDir = new File(
                    Environment.getExternalStorageDirectory(),
                    AppManager.getInstance().getContext().getString(R.string.app_name));
            if (!downloadDir.exists())
                downloadDir.mkdirs();

            // A random UUID name means each save makes a new copy, even when the same photo is
            // saved twice.
            String fileName = UUID.randomUUID().toString() + ".jpg";
            File downloadFile = new File(downloadDir, fileName);
            InputStream in = new FileInputStream(file);
            FileOutputStream out = new FileOutputStream(downloadFile);
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, len);
            }
            in.close();
            out.close();

            // The broadcast asks the media scanner to index the new file so it appears in the
            // system gallery.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(downloadFile)));
            // Only reached when the whole copy succeeded; any exception along the way leaves
            // result false.
            result = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds pages as ImageViews over photoList, reusing views released by destroyItem.
     */
    private class PhotoPagerAdapter extends PagerAdapter
    {
        /**
         * Pool of views handed back by destroyItem and taken again by instantiateItem.
         */
        private LinkedList<View> recycledViews = new LinkedList<>();
        /**
         * Holds the view most recently built by instantiateItem; it is reassigned on every call.
         */
        private ImageView currentImageView = null;
        // The photo each page view currently shows.
        private Map<View, PhotoInfo> boundPhotos = new WeakHashMap<>();

        @Override
        public int getCount()
        {
            return photoList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Takes a pooled view when one exists, otherwise creates a new one.
            if (recycledViews.size() == 0)
            {
                currentImageView = new ImageView(container.getContext());
            }
            else
            {
                currentImageView = (ImageView) recycledViews.removeFirst();
            }

            e_2.a(PhotoPreviewActivity.this).a(currentImageView);

            final PhotoInfo photoInfo = photoList.get(position);
            // Records the binding so an async download can tell whether this view still shows the
            // same photo when it finishes.
            boundPhotos.put(currentImageView, photoInfo);

            String localPath = AppManager.getInstance().getAlbumModel().getLocalPhotoPath(watchInfo.getId(), String.valueOf(photoInfo.getId()));
            if (!TextUtils.isEmpty(localPath))
            {

                ImageLoader.with(PhotoPreviewActivity.this)
                        .load(localPath)
                        .placeholder(R.drawable.chat_msg_placeholder)
                        .into(currentImageView);
            }
            else
            {
                // The placeholder covers the view, including one reused from the pool, while the
                // download runs.
                currentImageView.setImageResource(R.drawable.chat_msg_placeholder);
                // A final local copy is needed because currentImageView is reassigned by the next
                // instantiateItem call before the thread finishes.
                final ImageView imageView = currentImageView;
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        final File file = AppManager.getInstance().getAlbumModel().downloadFile(PhotoPreviewActivity.this, photoInfo.getDownloadFileUrl());
                        // post runs the result on the UI thread, where the image loader and the
                        // view must be used.
                        imageView.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String imageUrl;
                                if (file != null && file.exists())
                                {
                                    // The file is cached even when the view has since been
                                    // rebound, so a later visit to the page can load it from the
                                    // local path.
                                    AppManager.getInstance().getAlbumModel().cacheLocalPhoto(PhotoPreviewActivity.this, watchInfo.getId(), String.valueOf(photoInfo.getId()), file);
                                    imageUrl = file.getPath();
                                }
                                else
                                {
                                    // When the download fails, the loader is given the remote URL
                                    // directly.
                                    imageUrl = photoInfo.getDownloadFileUrl();
                                }

                                // If the view was destroyed or rebound to another photo meanwhile,
                                // loading now would show the wrong image, so the result is
                                // dropped.
                                if (boundPhotos.get(imageView) != photoInfo)
                                    return;

                                ImageLoader.with(PhotoPreviewActivity.this)
                                        .load(imageUrl)
                                        .placeholder(R.drawable.chat_msg_placeholder)
                                        .into(imageView);
                            }
                        });
                    }
                }).start();
            }

            // The view is added to the container here and removed in destroyItem, so a pooled view
            // never has two parents.
            container.addView(currentImageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return currentImageView;
        }

        /**
         * Detaches the page, clears its binding and returns it to the pool.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            View itemView = (View) object;
            container.removeView(itemView);
            boundPhotos.remove(itemView);
            recycledViews.add(itemView);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the view itself as the page key, so identity is enough.
            return view == object;
        }

        /**
         * POSITION_NONE makes the pager drop and rebuild every page on notifyDataSetChanged, which
         * keeps pages correct after a photo is removed.
         */
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }
    }
}
