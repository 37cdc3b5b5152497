/*
 * Lets the user replace the head image of either the signed-in parent or a watch. The
 * INTENT_KEY_MODIFY_TYPE extra chooses the mode: 0 is parent, and 1 or a missing extra is watch.
 * The user taps a preset icon in a four-column grid, takes a photo, or picks one from the gallery.
 * A photo goes through a 1:1 system crop into a file, is re-encoded as PNG and sent with
 * uploadAvatar. In parent mode a preset is a URL sent directly, while in watch mode a preset's
 * drawable is uploaded like a photo. The resulting URL is written back with updateHeadImage for
 * the parent or editWatchInfo for the watch, and each request shows and dismisses the one shared
 * loadingDialog.
 */
package com.obdalor.cn.UI.Shared;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.RecyclerView.GridSpacingItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.SectionAdapter;
import com.obdalor.cn.utils.ImageIntentHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Framework.constants.WatchFaceUrls;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ModifyHeadImageActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them, so they
     * must stay distinct from each other.
     */
    private static final int TAKE_PHOTO_REQ_CODE = 15;
    private static final int SELECT_PHOTO_REQ_CODE = 16;
    private static final int CROP_PHOTO_REQ_CODE = 17;

    /**
     * Current head image URL: loaded in onCreate from the user model or the WatchInfo, replaced
     * with a preset URL when a grid cell is tapped in parent or default mode, and matched against
     * the preset URL arrays to preselect a cell.
     */
    private String headImageUrl;

    /**
     * Set by startCrop just before the crop screen opens; the CROP_PHOTO result reads the cropped
     * image back from this file rather than from the result intent.
     */
    Uri cropOutputUri;  // 剪切后图像文件
    /**
     * File the camera writes into. onActivityResult crops this URI instead of reading the result
     * intent, which is why onSaveInstanceState keeps it.
     */
    private Uri cameraImageUri; // 相机拍照文件

    /**
     * Used only in watch mode; its head image URL is changed in place and the same object is sent
     * to the server and returned as the result.
     */
    private WatchInfo watchInfo;

    /**
     * Watch mode only: when set, confirming uploads this item's drawable; when still null, the
     * existing URL is saved unchanged.
     */
    private ListItem selectedItem;
    private List<ListItem> headIconItems;

    /**
     * One dialog shared by all three request methods; LoadingDialogHelper.show is handed the
     * previous instance and its return value replaces it.
     */
    private LoadingDialog loadingDialog;
//修改头像的类型
    private int modifyType;
    /**
     * Compared with the INTENT_KEY_MODIFY_TYPE extra and with modifyType in every mode switch.
     */
    private static final int PARENT = 0;
    private static final int WATCH = 1;

    /**
     * Watch-mode grid icons. Grid position i shows entry i, and initViews preselects position i
     * when watchFaceUrls[i] equals the current URL, so this order must match that array.
     */
    private static final int[] headIconResIds = {
            R.drawable.boy1_head,
            R.drawable.boy2_head,
            R.drawable.boy3_head,
            R.drawable.boy4_head,
            R.drawable.boy5_head,
            R.drawable.boy6_head,
            R.drawable.boy7_head,
            R.drawable.boy8_head,
            R.drawable.girl1_head,
            R.drawable.girl2_head,
            R.drawable.girl3_head,
            R.drawable.girl4_head,
            R.drawable.girl5_head,
            R.drawable.girl6_head,
            R.drawable.girl7_head,
            R.drawable.girl8_head,
    };

    /**
     * Parent-mode grid icons. A tap on position i sends WatchFaceUrls.parentFaceUrls[i], so this
     * order must match that array, and that array needs at least 16 entries.
     */
    private static final int[] defaultHeadIconResIds = {
            R.drawable.boy1,
            R.drawable.boy2,
            R.drawable.boy3,
            R.drawable.boy4,
            R.drawable.boy5,
            R.drawable.boy6,
            R.drawable.boy7,
            R.drawable.boy8,
            R.drawable.girl1,
            R.drawable.girl2,
            R.drawable.girl3,
            R.drawable.girl4,
            R.drawable.girl5,
            R.drawable.girl6,
            R.drawable.girl7,
            R.drawable.girl8,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_image);
        setTitleResId(R.string.title_modify_head_image);
        ImageView rightImageBtn = (ImageView) findViewById(R.id.iv_right);
        rightImageBtn.setVisibility(View.VISIBLE);
        Intent intent = getIntent();
        // Restores the camera output path when the activity was recreated while the camera app was
        // in front; without it the TAKE_PHOTO result would crop a null URI.
        if (savedInstanceState != null) {
            cameraImageUri = savedInstanceState.getParcelable("INTENT_KEY_CAMERA_IMAGE_URI");
        }
// 从intent中取出MODIFY_TYPE值
        int type = intent.getIntExtra("INTENT_KEY_MODIFY_TYPE", WATCH);
        // Kept in a field because the grid click, the upload result and onSaveInstanceState all
        // branch on the mode later.
        this.modifyType = type;
//用switch做判断，根据不同的值得到不同的头像url
        switch (type) {
            case PARENT:
                // Parent mode confirms by sending headImageUrl as it stands, which is either the
                // user's current image or the last preset tapped.
                this.headImageUrl = AppManager.getInstance().getUserModel().getUserInfo().getHeadImage();
                //点击后将当前头像地址传递到setHeadImageByUrl（）方法中进行处理
                rightImageBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setHeadImageByUrl(headImageUrl);
                    }
                });
                break;
            case WATCH:
                // Saved state takes precedence over the intent, so a head image URL already
                // changed before recreation is kept.
                if (savedInstanceState != null) {
                    //获取到保存数据中INTENT_KEY_WATCH_INFO的值，把值放到watchInfo中
                    watchInfo = (WatchInfo) savedInstanceState.getSerializable("INTENT_KEY_WATCH_INFO");
                } else {
                    watchInfo = (WatchInfo) intent.getSerializableExtra("INTENT_KEY_WATCH_INFO");
                }
// 如果取出的值是null就直接返回，不再初始化界面
                if (watchInfo == null) {
                    // Returning here skips initViews, so the grid and photo rows get no handlers.
                    return;
                }
                headImageUrl = watchInfo.getHeadImageUrl();
                rightImageBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tapped preset is decoded from its drawable and uploaded, which leads
                        // to saveWatchInfo with the new URL. With no tap, the current URL is saved
                        // straight away.
                        if (selectedItem != null) {
                            int imageResId = selectedItem.getImageResId();
                            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), imageResId);
                            // 上传头像
                            compressAndUpload(bitmap);
                        } else {
                            watchInfo.setHeadImageUrl(headImageUrl);
                            saveWatchInfo(watchInfo);
                        }
                    }
                });
                break;
            default:
                break;
        }
        initViews();
    }

    /**
     * Encodes at PNG quality 100, a hint that lossless PNG ignores. A null bitmap leaves the
     * stream empty, so a zero-length array is still uploaded.
     */
    private void compressAndUpload(Bitmap bitmap) {
        // 压缩图片
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bitmap != null) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
        }
        byte[] imageData = bos.toByteArray();
        uploadHeadImage(imageData);
    }

    /**
     * Uploads the image bytes, then finishes the change in a second request. The listener runs
     * while the request is in the Getting state, showing the dialog, and again once it has
     * finished, dismissing it. A photo change is therefore two requests in sequence: uploadAvatar,
     * then updateHeadImage or editWatchInfo.
     */
    private void uploadHeadImage(byte[] imageData) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyHeadImageActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // Only status code 10000 counts as success; any other code is shown with the
                    // generic request-failed message and the screen stays open.
                    if (request.statusCode == 10000) {
                        // The uploaded image's URL comes back in request.extras under "url". There
                        // is no default branch, so after an upload in any other mode nothing
                        // further is sent.
                        switch (modifyType) {
                            case PARENT:
                                String url = (String) request.extras.get("url");
                                setHeadImageByUrl(url);
                                break;
                            case WATCH:
                                watchInfo.setHeadImageUrl((String) request.extras.get("url"));
                                saveWatchInfo(watchInfo);
                                break;
                        }
                    } else {
                        ErrorDialogs.showErrorCode(ModifyHeadImageActivity.this, R.string.prompt_request_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().uploadAvatar(request, imageData);
    }

    /**
     * Sends the edited watch via editWatchInfo. On success it returns the watchInfo field under
     * INTENT_KEY_WATCH_INFO with RESULT_OK and closes, so every caller passes that same field.
     */
    private void saveWatchInfo(WatchInfo info) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyHeadImageActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        Intent data = new Intent();
                        data.putExtra("INTENT_KEY_WATCH_INFO", watchInfo);
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifyHeadImageActivity.this, R.string.prompt_request_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getWatchManagerModel().editWatchInfo(request, info);
    }

    /**
     * Last step for parent mode: sets the user's head image to a URL. On success it finishes
     * without setting a result.
     */
    private void setHeadImageByUrl(String imageUrl) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ModifyHeadImageActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    if (request.statusCode == 10000) {
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(ModifyHeadImageActivity.this, R.string.prompt_request_failed, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().updateHeadImage(request, imageUrl);
    }

    /**
     * Cancelled or failed results are ignored. Camera and gallery images both go to startCrop with
     * size 100, giving a 100x100 crop, and only the crop result is uploaded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_REQ_CODE:
                    startCrop(cameraImageUri, 100);
                    break;
                case SELECT_PHOTO_REQ_CODE:
                    // The gallery returns the chosen image's content URI as the result intent's
                    // data.
                    startCrop(data.getData(), 100);
                    break;
                case ModifyHeadImageActivity.CROP_PHOTO_REQ_CODE:
                    // Reads the file the crop screen wrote and encodes it the same way as
                    // compressAndUpload; a missing or undecodable file uploads an empty array.
                    if (cropOutputUri != null) {
                        Bitmap bitmap = loadBitmapFromUri(cropOutputUri);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
                        }
                        byte[] imageData = bos.toByteArray();
                        uploadHeadImage(imageData);
                    }
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera output location is kept in every mode, so a pending photo survives recreation.
        if (cameraImageUri != null) {
            outState.putParcelable("INTENT_KEY_CAMERA_IMAGE_URI", cameraImageUri);
        }
        // Only watch mode keeps its WatchInfo; parent mode reads the current image from the user
        // model again in onCreate.
        switch (modifyType) {
            case WATCH:
                if (watchInfo != null) {
                    outState.putSerializable("INTENT_KEY_WATCH_INFO", watchInfo);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds an implicit crop intent with a 1:1 aspect and an outSize by outSize output, so 100
     * gives 100x100. With return-data false the cropper writes into the new file named in
     * EXTRA_OUTPUT, and the activity reads it back through cropOutputUri.
     */
    private void startCrop(Uri imageUri, int outSize) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        ImageIntentHelper.setIntentDataAndType(this,intent, "image/*", imageUri, true);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outSize);
        intent.putExtra("outputY", outSize);
        File outputFile = createImageFile();
        // With no target file the crop is not launched and the picked photo is dropped; on older
        // Android versions createImageFile has already shown an error.
        if (outputFile == null) {
            return;
        }
        cropOutputUri = Uri.fromFile(outputFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cropOutputUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, CROP_PHOTO_REQ_CODE);
    }

    /**
     * Relabels the two shared rows as take-photo and select-photo, fills the icon grid and wires
     * tap handling. It then preselects the cell whose preset URL matches the current head image.
     */
    private void initViews() {
// 设置拍照，选照片
        TextView createFamilyTxt = (TextView) findViewById(R.id.tv_create_family);
        TextView familyMemberTxt = (TextView) findViewById(R.id.tv_family_member);
        createFamilyTxt.setText(R.string.prompt_change_image);
        familyMemberTxt.setText(R.string.prompt_change_image_explain);
        RelativeLayout takePhotoLayout = (RelativeLayout) findViewById(R.id.rl_take_photo_layout);
        RelativeLayout selectPhotoLayout = (RelativeLayout) findViewById(R.id.rl_select_photo_layout);
        // Both rows include the same item layout, so each lookup is scoped to its own
        // RelativeLayout to reach the right views.
        ImageView takePhotoIcon = (ImageView) takePhotoLayout.findViewById(R.id.iv_item_head);
        TextView takePhotoTxt = (TextView) takePhotoLayout.findViewById(R.id.tv_item_name);
        takePhotoIcon.setImageResource(R.drawable.take_photo);
        takePhotoTxt.setText(R.string.prompt_take_photo);
        ImageView selectPhotoIcon = (ImageView) selectPhotoLayout.findViewById(R.id.iv_item_head);
        TextView selectPhotoTxt = (TextView) selectPhotoLayout.findViewById(R.id.tv_item_name);
        selectPhotoIcon.setImageResource(R.drawable.others);
        selectPhotoTxt.setText(R.string.prompt_select_photo);

// 设置点击事件
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// 调用照相机
                checkCameraPermission();
            }
        });
        selectPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
// 打开相册,设置intent,启动，在onActivityResult中获取结果
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, SELECT_PHOTO_REQ_CODE);
            }
        });
// 设置头像列表
        buildIconItems();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.cr_head_photo_list);
        recyclerView.setHasFixedSize(true);
        // Four columns, so the 16 icons fill four rows.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        final SectionAdapter adapter = new SectionAdapter(this, headIconItems, 0, R.layout.head_photo_list_view_item);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Only records the choice; nothing is sent until the confirm button. For example,
                // tapping position 9 in parent mode sets headImageUrl to parentFaceUrls[9], while
                // in watch mode it stores item 9 for upload.
                switch (modifyType) {
                    case PARENT:
                        headImageUrl = WatchFaceUrls.parentFaceUrls[position];
                        break;
                    case WATCH:
                        selectedItem = headIconItems.get(position);
                        break;
                    default:
                        headImageUrl = WatchFaceUrls.watchFaceUrls[position];
                        break;
                }
                adapter.setSelectedPosition(position);
            }
        });
        recyclerView.setAdapter(adapter);
        // The horizontal margin dimension doubles as the gap between grid cells.
        int spacing = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(this, 0, spacing));

// 根据当前头像地址设置选中的头像
        String[] headImageUrls;
        switch (modifyType) {
            case PARENT:
                headImageUrls = WatchFaceUrls.parentFaceUrls;
                break;
            case WATCH:
                headImageUrls = WatchFaceUrls.watchFaceUrls;
                break;
            default:
                headImageUrls = WatchFaceUrls.watchFaceUrls;
                break;
        }
        for (int i = 0; i < headImageUrls.length; i++) {
            if (headImageUrl.equals(headImageUrls[i])){
                adapter.setSelectedPosition(i);
                break;
            }
        }
    }

    /**
     * Parent mode uses defaultHeadIconResIds and every other mode uses headIconResIds. One
     * ListItem per id, in order, so adapter position equals array index.
     */
    private void buildIconItems() {
        headIconItems = new ArrayList<>();
        int[] iconIDs;
        switch (modifyType) {
            case PARENT:
                iconIDs = defaultHeadIconResIds;
                break;
            case WATCH:
                iconIDs = headIconResIds;
                break;
            default:
                iconIDs = headIconResIds;
                break;
        }
        for (int resId : iconIDs) {
            ListItem item = new ListItem();
            item.setImageResId(resId);
            headIconItems.add(item);
        }
    }

    /**
     * Android versions before 6.0 (M) grant permissions at install, so the camera opens directly.
     * From M on, a granted permission opens the camera. Otherwise the permission is requested,
     * with a hint dialog first when the system says a rationale should be shown, and the answer
     * arrives in onRequestPermissionsResult under code 207.
     */
    private void checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
// 检查相机权限，有权限就调用自带相机app，否则申请权限
            int hasCamPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);
            if (hasCamPermission == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
                if (shouldProvideRationale){
                    // The dialog's only button requests the permission and then closes the dialog.
                    new CustomDialog.Builder(this).setTitle(R.string.prompt_hint).setMessage(R.string.prompt_file_storage_permission).setPositiveButton(R.string.prompt_manual_set, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            syncUserInfo();
                            dialog.dismiss();
                        }
                    }).show();
                }else {
// 默认会跳出系统提示框
                    syncUserInfo();
                }
            }
        } else {
            launchCamera();
        }
    }

    /**
     * Stores the target URI before starting the camera so the TAKE_PHOTO result and
     * onSaveInstanceState can find the photo. If no file could be made, nothing is launched.
     */
    private void launchCamera() {
        File file = createImageFile();
        if (file == null) {
            return;
        }
        cameraImageUri =Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,cameraImageUri);
        startActivityForResult(intent, TAKE_PHOTO_REQ_CODE);
    }

    /**
     * Requests only the camera permission, under code 207, which onRequestPermissionsResult
     * matches.
     */
    public void syncUserInfo() {
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.CAMERA}, 207);
    }

    /**
     * The flag ends true only if every entry is granted; an empty grantResults array leaves it
     * false. For example, [GRANTED] opens the camera and [DENIED] shows the permission dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           final String permissions[], int[] grantResults) {
        boolean permissionAllGranted = false;
        switch (requestCode) {
            case 207: {
                for (int result : grantResults) {
// 只要grantResults数组中有一个没有授权就跳出提示界面
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        permissionAllGranted = true;
                    } else {
                        permissionAllGranted = false;
                        break;
                    }
                }
                if (!permissionAllGranted) {
                    // Both dialog buttons only log, so denial ends the camera attempt.
                    PermissionHelper.showPermissionDialog(ModifyHeadImageActivity.this,
                            getString(R.string.prompt_camera_permission),
                            new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test", "!permissionAllGranted  return");
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test","!permissionAllGranted  return");
                        }
                    });
                } else {
                    launchCamera();
                }
                break;
            }
        }
    }
//使用BitmapFactory.decodeStream()
    public Bitmap loadBitmapFromUri(Uri uri) {
        Bitmap bitmap = null;
//通过ContentResolver读取图片，找不到文件时返回null
        try {
            bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * From Android 11 (R) the path is in the public Pictures directory, with no directory check
     * and no file created here. Earlier versions use StoragePaths.imageCacheDir, creating it if
     * needed; if that fails an error is shown and null is returned.
     */
    private File createImageFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            File cacheDir = new File(Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_PICTURES) +File.separator+createImageFileName());
            return cacheDir;
        }else {
            File cacheDir = new File(StoragePaths.imageCacheDir);
            if (!cacheDir.exists()) {
                if (!cacheDir.mkdirs()){
                    ErrorDialogs.showErrorRes(ModifyHeadImageActivity.this, R.string.prompt_create_file_failed);
                    return null;
                }
            }
            return new File(StoragePaths.imageCacheDir, createImageFileName());
        }
    }
//创建一个生成图片名字的方法，用来名称命名避免重复
    private String createImageFileName() {
        long currentTimeMillis = System.currentTimeMillis();
        Date now = new Date(currentTimeMillis);

        SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());

        String fName = sdf.format(now) + ".png";
        return fName;
    }
}
