/*
 * Shows a swipeable full-screen view of the photos passed in the intent, opening at the photo
 * whose id is given, with the current page's date above it. The current photo can be saved to a
 * directory on external storage, or, for album type 2 and an admin watch, deleted through a server
 * request. onCreate wires the views and the pager in syncUserInfo before loadPhotos fills photos,
 * since loadPhotos uses pagerAdapter. Deleted photos are collected in deletedPhotos and returned
 * as the RESULT_OK extra when the screen closes, either by back press or after the last photo is
 * deleted.
 */
package com.obdalor.cn.UI.Album;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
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

import com.bumptech.glide.Glide;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Album.PhotoInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class PhotoPreviewActivity extends BaseActivity {
    private LoadingDialog loadingDialog;
    private PhotoPagerAdapter pagerAdapter;

    private TextView dateText;
    private ViewPager viewPager;
    private LinearLayout bottomBar;

    /**
     * Backing list for the pager, kept in intent order; successful deletions remove entries from
     * it.
     */
    private ArrayList<PhotoInfo> photos = new ArrayList<>();
    /**
     * Holds photos removed after a successful server delete, which finishWithResult hands back.
     */
    private ArrayList<PhotoInfo> deletedPhotos = new ArrayList<>();

    /**
     * Read once when the activity object is created; syncUserInfo allows it to be null, while save
     * and delete use its id directly.
     */
    final WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_preview);

        syncUserInfo();
        loadPhotos();
    }

    private void syncUserInfo() {
        dateText = (TextView) findViewById(R.id.date_text);
        viewPager = (ViewPager) findViewById(R.id.photo_view_pager);
        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar);

        ImageView back = (ImageView) findViewById(R.id.back);
        LinearLayout saveLayout = (LinearLayout) findViewById(R.id.save_layout);
        LinearLayout deleteLayout = (LinearLayout) findViewById(R.id.delete_layout);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Without the extra the type is 1; only type 2 changes delete visibility, otherwise the
        // layout's own visibility stays.
        int albumType = getIntent().getIntExtra("INTENT_KEY_ALBUM_TYPE", 1);
        if (albumType == 2) {
            // 管理员才有删除图片的权限
            if (watchInfo != null && watchInfo.isAdmin()) {
                deleteLayout.setVisibility(View.VISIBLE);
            } else {
                deleteLayout.setVisibility(View.GONE);
            }
        }

        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionAndSave();
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion runs only after the user confirms in the dialog.
                new CustomDialog.Builder(PhotoPreviewActivity.this)
                                .setTitle(R.string.delete_photo_title)
                                .setMessage(R.string.delete_photo_message)
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteCurrentPhoto();
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
            }
        });

        pagerAdapter = new PhotoPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the date label in step with the page the user lands on.
                PhotoInfo photo = photos.get(position);
                showDate(photo.getCreateTime());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            // Marks a gesture as scrolling once it moves at least the paging slop sideways, or
            // more vertically than sideways. For example, with a slop of 16, a move of 5 across
            // and 20 down counts, while 5 across and 3 down doesn't.
            boolean scrolling = false;
            ViewConfiguration viewConfiguration = ViewConfiguration.get(PhotoPreviewActivity.this);
            float touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(viewConfiguration);
            float startX = 0;
            float startY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        scrolling = false;
                        startX = event.getX();
                        startY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float diffX = Math.abs(event.getX() - startX);
                        float diffY = Math.abs(event.getY() - startY);
                        if (diffX >= touchSlop || diffX < diffY) {
                            scrolling = true;
                        } else {
                            scrolling = false;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        boolean scrolled = scrolling;
                        break;
                }
                // Returning false leaves every event to the ViewPager's own paging.
                return false;
            }
        });
    }

    private void loadPhotos() {
        // The list extra is required; without it addAll receives null and throws.
        ArrayList<PhotoInfo> photoList = (ArrayList<PhotoInfo>) getIntent().getSerializableExtra("INTENT_KEY_PHOTO_LIST");
        this.photos.addAll(photoList);
        pagerAdapter.notifyDataSetChanged();

        // If no photo has this id (the default is -1), the pager opens at 0 and the date is not
        // set here; with duplicate ids, the last match wins.
        long currentPhotoId = getIntent().getLongExtra("INTENT_KEY_CURRENT_PHOTO_ID", -1);
        int itemIndex = 0;
        for (PhotoInfo photo : photos) {
            if (photo.getId() == currentPhotoId) {
                itemIndex = photos.indexOf(photo);
                showDate(photo.getCreateTime());
            }
        }
        viewPager.setCurrentItem(itemIndex);
    }

    private void showDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Month is zero-based, hence the +1; the format string receives month, day, hour and
        // minute.
        String dateString = String.format(getString(R.string.album_photo_date),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DATE),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));

        // Text after the first newline gets the album_photo_time_size. With no newline, indexOf
        // gives -1, so the span starts at 0 and covers the whole string.
        int secondPartPos = dateString.indexOf("\n") + 1;
        SpannableString spannable = new SpannableString(dateString);
        spannable.setSpan(new AbsoluteSizeSpan(getResources().getDimensionPixelOffset(R.dimen.album_photo_time_size)), secondPartPos, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateText.setText(spannable);
    }

    private void checkPermissionAndSave() {
        // WRITE_EXTERNAL_STORAGE is a runtime permission only from API 23; on earlier versions it
        // is granted at install.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int hasPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                saveCurrentPhoto();
            } else {
                // The result arrives in onRequestPermissionsResult under request code 1002.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
            }
        } else {
            saveCurrentPhoto();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveCurrentPhoto();
                } else {
                    // On denial, a dialog explains why; the save is not retried.
                    new CustomDialog.Builder(PhotoPreviewActivity.this)
                            .setTitle(R.string.delete_photo_title)
                            .setMessage(R.string.no_gallery_write_permission_tip)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
                break;
            }
        }
    }

    private void saveCurrentPhoto() {
        int currentItem = viewPager.getCurrentItem();
        // Saves whichever page is current when the button is tapped.
        final PhotoInfo photo = photos.get(currentItem);

        loadingDialog = LoadingDialogHelper.show(PhotoPreviewActivity.this, loadingDialog);
        // The cache lookup runs on the main thread; only the file access and download run on the
        // worker.
        final String cachedPath = AppManager.getInstance().getAlbumModel().getCachedPhotoPath(watchInfo.getId(), String.valueOf(photo.getId()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File file;
                if (!TextUtils.isEmpty(cachedPath)) {
                    file = new File(cachedPath);
                } else {
                    // 如果未缓存则下载
                    file = AppManager.getInstance().getAlbumModel().downloadPhoto(PhotoPreviewActivity.this, photo.getDownloadFileUrl());
                }
                // Back on the main thread, the dialog is dismissed and the copy in showSaveResult
                // also runs there; a downloaded file is not added to the cache here, unlike in the
                // pager.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialogHelper.dismiss(loadingDialog);
                        showSaveResult(file);
                    }
                });
            }
        }).start();
    }

    private void showSaveResult(File file) {
        // A null file from a failed download makes the copy throw inside saveImageToGallery, which
        // then reports false, so the failure toast appears.
        boolean res = saveImageToGallery(PhotoPreviewActivity.this, file);
        if (res) {
            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.save_photo_success), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(PhotoPreviewActivity.this, getString(R.string.save_photo_failed), Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteCurrentPhoto() {
        // The position is captured now, so the later removal targets the page that was current
        // when the user confirmed.
        final int position = viewPager.getCurrentItem();
        final PhotoInfo photo = photos.get(position);

        List<Long> ids = new ArrayList<>();
        ids.add(photo.getId());
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // onComplete fires on state changes: the Getting state shows the loading dialog,
                // and a finished request hides it.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(PhotoPreviewActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // 10000 is the status code treated as success; any other code is shown through
                    // ErrorDialogs.
                    if (request.statusCode == 10000) {
                        removePhotoAt(position);
                        Toast.makeText(PhotoPreviewActivity.this, R.string.delete_album_photo_success, Toast.LENGTH_SHORT).show();
                    } else {
                        ErrorDialogs.showErrorCode(PhotoPreviewActivity.this, R.string.delete_photo_title, request.statusCode);
                    }
                }
            }
        });
        // Sends the one-element id list; results arrive through the listener above.
        AppManager.getInstance().getAlbumModel().deletePhotos(request, watchInfo.getId(), ids);
    }

    private void removePhotoAt(int position) {
        // The photo is recorded before removal so it is returned to the caller.
        deletedPhotos.add(photos.get(position));
        photos.remove(position);
        // Deleting the last photo closes the screen right away with the result.
        if (photos.size() <= 0) {
            finishWithResult();
        }
        // Pages are rebuilt because getItemPosition returns POSITION_NONE, so the removed photo's
        // page goes away.
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back action so the deleted list is returned through setResult
        // before finishing.
        finishWithResult();
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // deletedPhotos may be empty; the result is RESULT_OK either way.
        intent.putExtra("INTENT_KEY_DELETE_PHOTO_LIST", deletedPhotos);
        setResult(RESULT_OK, intent);
        finish();
    }

    private class PhotoPagerAdapter extends PagerAdapter {
        /**
         * Holds views taken out by destroyItem, which instantiateItem reuses instead of creating
         * new ImageViews.
         */
        private LinkedList<View> recycledViews = new LinkedList<>();
        /**
         * Holds the view most recently instantiated, which need not be the page on screen.
         */
        private ImageView currentImage = null;

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (recycledViews.size() == 0) {
                currentImage = new ImageView(container.getContext());
            } else {
                currentImage = (ImageView) recycledViews.removeFirst();
            }

            // Stops any Glide load still attached to a reused view.
            Glide.with(PhotoPreviewActivity.this).clear(currentImage);
            final PhotoInfo photo = photos.get(position);
            // The tag marks which photo the view shows, so a late download can tell whether the
            // view was reused in the meantime.
            currentImage.setTag(R.id.photo_view_pager, photo);
            final String cachedPath = AppManager.getInstance().getAlbumModel().getCachedPhotoPath(watchInfo.getId(), String.valueOf(photo.getId()));
            if (!TextUtils.isEmpty(cachedPath)) {
                GlideImageLoader.with(PhotoPreviewActivity.this).load(cachedPath).placeholder(R.drawable.placeholder).into(currentImage);
            } else {
                currentImage.setImageResource(R.drawable.placeholder);
                // A local copy is kept because currentImage may point to another view by the time
                // the download finishes.
                final ImageView imageView = currentImage;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 如果未缓存则下载
                        final File file = AppManager.getInstance().getAlbumModel().downloadPhoto(PhotoPreviewActivity.this, photo.getDownloadFileUrl());

                        imageView.post(new Runnable() {
                            @Override
                            public void run() {
                                String path;
                                // A failed download falls back to the remote URL; a successful one
                                // caches the file for later visits.
                                if (file == null || !file.exists()) {
                                    path = photo.getDownloadFileUrl();
                                } else {
                                    AppManager.getInstance().getAlbumModel().cachePhoto(PhotoPreviewActivity.this, watchInfo.getId(), String.valueOf(photo.getId()), file);
                                    path = file.getPath();
                                }
                                if (imageView.getTag(R.id.photo_view_pager) == photo) {
                                    GlideImageLoader.with(PhotoPreviewActivity.this).load(path).placeholder(R.drawable.placeholder).into(imageView);
                                }
                            }
                        });
                    }
                }).start();

            }
            // Added at full size to the pager; the view is also the key object that
            // isViewFromObject compares.
            container.addView(currentImage, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return currentImage;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            recycledViews.add(view);
        }

        @Override
        public int getItemPosition(Object object) {
            // Treats every page as changed on notifyDataSetChanged, forcing destroyItem and
            // instantiateItem so removals show.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public boolean saveImageToGallery(Context context, File sourceFile) {
        try {
            // 外部存储根目录下以应用名命名的目录
            File galleryDir = new File(Environment.getExternalStorageDirectory(), AppManager.getInstance().getContext().getString(R.string.app_name));
            // The mkdirs result is not checked; if the directory is still missing, opening the
            // output below throws and the method returns false.
            if (!galleryDir.exists()) {
                galleryDir.mkdirs();
            }

            // A random UUID name avoids clashing with earlier saves; the extension is .jpg
            // whatever the source format.
            String fileName = UUID.randomUUID() + ".jpg";
            File imageFile = new File(galleryDir, fileName);
            InputStream input = new FileInputStream(sourceFile);
            FileOutputStream output = new FileOutputStream(imageFile);

            // Copies in 1 KB chunks until read returns -1 at the end of the file.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
            }

            input.close();
            output.close();

            // Asks the media scanner to index the new file so that gallery apps show it.
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imageFile)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
