/*
 * Lets the user pick a new avatar for the parent account (type 0) or for a child's watch (type 1,
 * the default), either from a grid of bundled faces or from a camera shot or album image cropped
 * to a square. In parent mode a tapped face saves its preset URL directly. Child-mode faces and
 * all photos are PNG-encoded and uploaded first, and the URL the server returns is then saved.
 * Camera and album results come back through onActivityResult, are sent to the system crop screen,
 * and return once more with the cropped file. The three request methods share one loading dialog
 * and treat code 10000 as success.
 */
package com.obsalin.watch2.Iflytek.UI.Shared;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.config.AppPathConfig;
import com.obsalin.watch2.Iflytek.Framework.config.HeadImageConfig;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.GridSpacingDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListItem;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.ListItemAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;
import com.obsalin.watch2.Iflytek.common.subscription.PermissionDialogs;
import com.obsalin.watch2.Iflytek.utils.IntentUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 修改头像
 */

public class ModifyHeadImageActivity extends BaseActivity {
    // 图像所有人：
    // 0：家长端；
    // 1：小孩端（默认）。
    private int modifyType;
    /**
     * Child-mode faces, 16 entries shown four per row. initViews matches the stored URL against
     * the child URL table and highlights the grid cell at the same index, so this order is paired
     * with that table by position.
     */
    private static final int[] faceImages = new int[]{
            R.drawable.face_01, R.drawable.face_02, R.drawable.face_03, R.drawable.face_04,
            R.drawable.face_05, R.drawable.face_06, R.drawable.face_07, R.drawable.face_08,
            R.drawable.face_09, R.drawable.face_10, R.drawable.face_11, R.drawable.face_12,
            R.drawable.face_13, R.drawable.face_14, R.drawable.face_15, R.drawable.face_16,
    };
    /**
     * Parent-mode faces. A tap in parent mode copies parentHeadImageUrls at the tapped position,
     * so this order must stay paired with that table.
     */
    private static final int[] parentFaceImages = new int[]{
            R.drawable.parent_face_01, R.drawable.parent_face_02, R.drawable.parent_face_03,
            R.drawable.parent_face_04, R.drawable.parent_face_05, R.drawable.parent_face_06,
            R.drawable.parent_face_07, R.drawable.parent_face_08, R.drawable.parent_face_09,
            R.drawable.parent_face_10, R.drawable.parent_face_11, R.drawable.parent_face_12,
            R.drawable.parent_face_13, R.drawable.parent_face_14, R.drawable.parent_face_15,
            R.drawable.parent_face_16,
    };

    // 相机拍摄图像URI
    private Uri cameraImageUri;
    // 图像截取输出URI路径
    Uri cropOutputUri;
    // 消息框
    private LoadingDialog loadingDialog;
    /**
     * Set only by a grid tap in child mode. When it is non-null, confirming uploads that face's
     * bitmap instead of re-saving headImageUrl.
     */
    private ListItem selectedItem;
    /**
     * Built by initFaceList and handed to the adapter, so list indices equal grid positions.
     */
    private List<ListItem> headImageItems;
    /**
     * Starts as the stored avatar URL and is replaced by a tap in parent mode. It decides which
     * grid cell starts highlighted.
     */
    private String headImageUrl;
    /**
     * Only filled in child mode, and kept across recreation by onSaveInstanceState.
     */
    private WatchInfo watchInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modify_headimage_activity);
        setToolbarTitle(R.string.headimage);
        ImageView secondImageView = findViewById(R.id.iv_toolbar_next_step);
        secondImageView.setVisibility(View.VISIBLE);

        // A missing extra falls back to child mode. Types other than 0 and 1 leave the confirm
        // button without a listener.
        modifyType = getIntent().getIntExtra("INTENT_KEY_MODIFY_TYPE", 1);
        switch (modifyType) {
            case 0:
                headImageUrl = AppManager.getInstance().getUserManager().getUserInfo().getHeadImage();
                secondImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this mode headImageUrl only ever holds a preset URL, so it is saved
                        // without an upload. Photos reach saveHeadImageUrl through
                        // uploadImageBytes instead.
                        saveHeadImageUrl(headImageUrl);
                    }
                });
                break;
            case 1:
                // Restored state is preferred over the intent, so the copy saved before recreation
                // is the one used.
                if (savedInstanceState != null) {
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) getIntent().getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
                // Without watch info, initViews is skipped, so neither the face grid nor the photo
                // buttons get wired.
                if (watchInfo == null) return;
                headImageUrl = watchInfo.getHeadImageUrl();
                secondImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In child mode a tapped face has no URL. Its drawable is decoded and
                        // uploaded, and the URL that comes back is saved.
                        if (selectedItem != null) {
                            int icon = selectedItem.getResId();
                            Bitmap b = BitmapFactory.decodeResource(getResources(), icon);
                            uploadBitmap(b);
                        } else {
                            // Nothing tapped: the existing URL is written back unchanged.
                            watchInfo.setHeadImageUrl(headImageUrl);
                            saveWatchInfo(watchInfo);
                        }
                    }
                });
                break;
        }
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is ignored, so a cancelled camera, album or crop leaves
        // the screen as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // The camera wrote its image to cameraImageUri, set in openCamera. That file is
                // sent to crop at 100 px.
                case 15:
                    // 拍照返回
                    startCrop(cameraImageUri, 100);
                    break;
                case 16:
                    // 相册返回
                    Uri albumImageUri = data.getData();
                    // The album returns the picked image's URI in the result data.
                    startCrop(albumImageUri, 100);
                    break;
                case 17:
                    // 裁剪返回
                    if (cropOutputUri != null) {
                        // Crop wrote its output to the file chosen in startCrop, so it is read
                        // back from cropOutputUri rather than from data.
                        Bitmap bitmap = loadBitmapFromUri(cropOutputUri);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bitmap != null) {
                            // Re-encoded as PNG. The quality argument has no effect for lossless
                            // PNG.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        }
                        uploadImageBytes(stream.toByteArray());
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only watchInfo is kept; parent mode holds nothing here that needs saving.
        if (watchInfo != null) {
            outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
        }
    }

    /**
     * Sends the image to the system crop screen asking for 1:1 output scaled to size by size, so
     * 100 gives 100x100.
     */
    private void startCrop(Uri imageUri, int size) {

        Intent intent = new Intent("com.android.camera.action.CROP");

        IntentUtils.setDataAndType(this, intent, "image/*", imageUri, true);

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);
        // A new timestamped file in the image cache directory. It is kept in a field because the
        // crop result arrives later, under request code 17.
        cropOutputUri = Uri.fromFile(new File(AppPathConfig.imageCacheDir, createImageFileName()));
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        // With return-data false the crop writes to EXTRA_OUTPUT instead of putting a bitmap in
        // the result Intent.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 17);
    }

    /**
     * 初始化控件
     */
    @SuppressWarnings("ConstantConditions")
    private void initViews() {
        TextView systemHeadImageTextView = findViewById(R.id.tv_system_headimage);
        TextView customHeadImageTextView = findViewById(R.id.tv_custom_headimage);
        systemHeadImageTextView.setText(R.string.system_headimage);
        customHeadImageTextView.setText(R.string.custom_headimage);
        RelativeLayout takePictureRelativeLayout = findViewById(R.id.ll_take_picture);
        RelativeLayout chooseFromAlbumRelativeLayout = findViewById(R.id.ll_choose_from_album);
        ImageView takePictureImageView = takePictureRelativeLayout.findViewById(R.id.iv_item_icon);
        TextView takePictureTextView = takePictureRelativeLayout.findViewById(R.id.tv_item_title);
        takePictureImageView.setImageResource(R.drawable.camera_icon);
        takePictureTextView.setText(R.string.take_picture);
        ImageView chooseFromAlbumImageView = chooseFromAlbumRelativeLayout.findViewById(R.id.iv_item_icon);
        TextView chooseFromAlbumTextView = chooseFromAlbumRelativeLayout.findViewById(R.id.tv_item_title);
        chooseFromAlbumImageView.setImageResource(R.drawable.album_icon);
        chooseFromAlbumTextView.setText(R.string.choose_from_album);
        takePictureRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera access goes through the runtime permission check first.
                checkCameraPermission();
            }
        });
        chooseFromAlbumRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File imageCacheDictionary = new File(AppPathConfig.imageCacheDir);
                // exists() short-circuits, so mkdirs runs only when the directory is missing. The
                // crop step will later write into this directory.
                if (imageCacheDictionary.exists() || imageCacheDictionary.mkdirs()) {
                    //上传头像--相册获取
                    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Request code 16 routes the result to the album branch.
                    startActivityForResult(photoPickerIntent, 16);
                } else {
                    ToastUtils.show(ModifyHeadImageActivity.this, R.string.image_cache_dictionary_create_failed);
                }
            }
        });

        initFaceList();
        RecyclerView faceRecyclerView = findViewById(R.id.rv_headimage_system);
        faceRecyclerView.setHasFixedSize(true);
        // Four columns, so the 16 faces fill four rows.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        faceRecyclerView.setLayoutManager(layoutManager);
        final ListItemAdapter adapter = new ListItemAdapter(this, headImageItems, 0, R.layout.system_headimage_item);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Parent mode records the preset URL at once. Child mode records the item for
                // upload on confirm. Any other type uses the child URL table.
                switch (modifyType) {
                    case 0:
                        headImageUrl = HeadImageConfig.parentHeadImageUrls[position];
                        break;
                    case 1:
                        selectedItem = headImageItems.get(position);
                        break;
                    default:
                        headImageUrl = HeadImageConfig.childHeadImageUrls[position];
                        break;
                }
                adapter.setSelectedPosition(position);
            }
        });
        faceRecyclerView.setAdapter(adapter);
        faceRecyclerView.addItemDecoration(new GridSpacingDecoration(this, 0, (int) getResources().getDimension(R.dimen.size_8)));
        // Picks the URL table used to find the current avatar in the grid.
        String[] headImageUrls;
        switch (modifyType) {
            case 0:
                headImageUrls = HeadImageConfig.parentHeadImageUrls;
                break;
            case 1:
                headImageUrls = HeadImageConfig.childHeadImageUrls;
                break;
            default:
                headImageUrls = HeadImageConfig.childHeadImageUrls;
                break;
        }
        // The first matching index is highlighted. If nothing matches, as with an uploaded photo
        // URL, no cell starts selected.
        for (int i = 0; i < headImageUrls.length; i++) {
            if (headImageUrl.equals(headImageUrls[i])) {
                adapter.setSelectedPosition(i);
                break;
            }
        }
    }

    /**
     * 初始化笑脸列表
     */
    private void initFaceList() {
        // A fresh list on each call, one item per drawable id of the chosen array.
        headImageItems = new ArrayList<>();
        int[] faces;
        switch (modifyType) {
            case 0:
                faces = parentFaceImages;
                break;
            case 1:
                faces = faceImages;
                break;
            default:
                faces = faceImages;
                break;
        }
        for (int face : faces) {
            ListItem faceItem = new ListItem();
            faceItem.setResId(face);
            headImageItems.add(faceItem);
        }
    }

    /**
     * 保存头像地址
     */
    private void saveHeadImageUrl(String headImageUrl) {
        // On code 10000 the screen finishes without setting a result. Any other code shows a toast
        // with it, and the screen stays open.
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onUpdate() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    // The current dialog is passed in and the returned one kept in the shared
                    // field, so whichever request is running can dismiss it.
                    loadingDialog = LoadingDialogs.show(ModifyHeadImageActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.code == 10000) {
                        finish();
                    } else {
                        ToastUtils.show(ModifyHeadImageActivity.this, R.string.modify_headimage_fail, task.code);
                    }
                }
            }
        });
        AppManager.getInstance().getUserManager().requestModifyHeadImage(task, headImageUrl);
    }

    /**
     * 上传自定头像
     */
    private void uploadImageBytes(byte[] bytes) {
        // The first half of a two-request chain. The upload returns a hosted URL, which is then
        // saved.
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onUpdate() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ModifyHeadImageActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.code == 10000) {
                        switch (modifyType) {
                            case 0:
                                // The server's URL comes back in task.params under "url" and is
                                // saved by a second request. For other modes nothing follows; the
                                // dialog closes and the screen stays.
                                saveHeadImageUrl((String) task.params.get("url"));
                                break;
                            case 1:
                                watchInfo.setHeadImageUrl((String) task.params.get("url"));
                                saveWatchInfo(watchInfo);
                                break;
                        }
                    } else {
                        ToastUtils.show(ModifyHeadImageActivity.this, R.string.modify_headimage_fail, task.code);
                    }
                }
            }
        });
        AppManager.getInstance().getUserManager().requestUploadHeadImage(task, bytes);
    }

    private String createImageFileName() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat dataFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
        // Resolution is one second, so two names made within the same second are identical.
        return dataFormat.format(date) + ".png";
    }

    /**
     * 更改小孩信息
     */
    private void saveWatchInfo(WatchInfo watchInfo) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onUpdate() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ModifyHeadImageActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.code == 10000) {
                        Intent intent = new Intent();
                        // The field is returned rather than the parameter. In every call here they
                        // are the same object, now carrying the new URL.
                        intent.putExtra("INTENT_KEY_WATCH_INFO", ModifyHeadImageActivity.this.watchInfo);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        ToastUtils.show(ModifyHeadImageActivity.this, R.string.modify_headimage_fail, task.code);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchInfoService().requestModifyWatchInfo(task, watchInfo);
    }

    /**
     * 检测相机权限
     */
    private void checkCameraPermission() {
        // Runtime permissions exist from API 23. Below that the camera permission is granted at
        // install, so the camera opens directly.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // The rationale is shown after an earlier denial: explain first, then request when
                // the button is pressed.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        this, Manifest.permission.CAMERA)) {
                    new CommonDialog.AlertDialogBuilder(this)
                            .setTitle(R.string.hint)
                            .setMessage(R.string.tour_permission_hint)
                            .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    refreshUserInfo();
                                    dialog.dismiss();
                                }
                            })
                            .show();
                } else {
                    // First request, or "don't ask again" was chosen. In the latter case the
                    // system denies at once without showing a prompt.
                    refreshUserInfo();
                }
            }
        } else {
            openCamera();
        }
    }

    private void openCamera() {
        File imageCacheDictionary = new File(AppPathConfig.imageCacheDir);
        if (imageCacheDictionary.exists() || imageCacheDictionary.mkdirs()) {
            //上传头像--拍照获取
            cameraImageUri = Uri.fromFile(new File(AppPathConfig.imageCacheDir, createImageFileName()));
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            // Request code 15 routes the result to the camera branch.
            startActivityForResult(cameraIntent, 15);
        } else {
            ToastUtils.show(this, R.string.image_cache_dictionary_create_failed);
        }
    }

    /**
     * 请求相机权限
     */
    public void refreshUserInfo() {
        // Code 207 is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 207);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 207) {
            // 请求被中断时结果为空
            if (grantResults.length == 0) {
                return;
            }
            // Only the camera permission was requested, so index 0 is its result.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //授权成功
                openCamera();
            } else {
                //授权不成功
                PermissionDialogs.show(this, "相机", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both dialog buttons only log; the screen stays as it is.
                        Log.d("test", "!permissionAllGranted  return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("test", "!permissionAllGranted  return");
                    }
                });
            }
        }
    }

    /**
     * 上传图片
     */
    private void uploadBitmap(Bitmap bitmap) {
        // Same PNG encoding as the crop branch. Used for bundled faces in child mode.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        uploadImageBytes(stream.toByteArray());
    }

    /**
     * 从Uri读取图片
     */
    public Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            // decodeStream yields null for data it cannot decode, and a missing file also leaves
            // null.
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
