/*
 * Lets the user choose an avatar, either from sixteen built-in icons or from a photo, and returns
 * the chosen image URL to the caller. Tapping a grid icon maps its position to a URL in
 * WatchFaceUrls.parentFaceUrls, and OK returns that URL unchanged. The photo path is a chain of
 * activity results. After the permission check comes a camera capture (request 15) or a gallery
 * pick (16), then a square crop (17), whose bitmap is uploaded with uploadAvatar; on success the
 * server's URL is returned and the screen closes. cameraImageUri is the state shared across that
 * chain, and it is saved and restored so the capture result can still find its file after
 * recreation.
 */
package com.obdalor.cn.UI.User;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.GridSpacingItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.SectionAdapter;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Framework.constants.WatchFaceUrls;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class UserSelectHeadImageActivity extends BaseActivity {

    /**
     * Index i must match parentFaceUrls[i], because a grid tap uses its position to look up the
     * URL; 16 entries in a 4-column grid give four full rows.
     */
    private static final int[] headIconIds = new int[]{R.drawable.hdpi_default00, R.drawable.hdpi_default01,
            R.drawable.hdpi_default02, R.drawable.hdpi_default03,
            R.drawable.hdpi_default04, R.drawable.hdpi_default05,
            R.drawable.hdpi_default06, R.drawable.hdpi_default07,
            R.drawable.hdpi_default08, R.drawable.hdpi_default09,
            R.drawable.hdpi_default10, R.drawable.hdpi_default11,
            R.drawable.hdpi_default12, R.drawable.hdpi_default13,
            R.drawable.hdpi_default14, R.drawable.hdpi_default15};

    private List<ListItem> headItems;
    /**
     * Starts as the URL passed in by the caller and stays null if none was passed and no icon is
     * tapped; OK returns it in either case.
     */
    private String selectedHeadUrl;
    private LoadingDialog loadingDialog;
    /**
     * Set by openCamera just before capture, because ACTION_IMAGE_CAPTURE with EXTRA_OUTPUT writes
     * the photo to that file and the result carries no URI of its own.
     */
    private Uri cameraImageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored before any result arrives, so case 15 can still crop the captured file if
            // the activity was recreated while the camera was open.
            cameraImageUri = savedInstanceState.getParcelable("INTENT_KEY_CAMERA_IMAGE_URI");
        }
        setContentView(R.layout.activity_user_select_head_image);
        setTitleResId(R.string.Head_portrait);
        ImageView okBtn = findViewById(R.id.okBtn);
        if (okBtn != null) {
            okBtn.setVisibility(View.VISIBLE);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent data = new Intent();
                    data.putExtra("INTENT_KEY_HEAD_IMAGE_URL", selectedHeadUrl);
                    setResult(RESULT_OK, data);
                    finish();
                }
            });
        }
        // Read before initViews, which uses it to preselect the matching icon.
        selectedHeadUrl = getIntent().getStringExtra("INTENT_KEY_HEAD_IMAGE_URL");
        initViews();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, gallery or crop ends the chain here with no change.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 15:     // 相机调用
                // The camera result carries no image URI, so the saved cameraImageUri is cropped
                // instead; if it is null, cropImage just returns.
                cropImage(cameraImageUri, 100);
                break;
            case 16:     // 本地调用
                // The gallery returns the chosen image's URI in the result data.
                if (data != null)
                    cropImage(data.getData(), 100);

                break;
            case 17:       // 裁剪调用后
                if (data != null) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        // return-data was requested in cropImage, so the cropped bitmap comes back
                        // under the "data" extra rather than as a file.
                        Bitmap bitmap = bundle.getParcelable("data");
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (null != bitmap) {
                            // If no bitmap came back, the stream stays empty and uploadHead still
                            // receives a zero-length array.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        }
                        uploadHead(baos.toByteArray());
                    }
                }
                break;
        }
    }

    /**
     * 裁剪图片
     */
    private void cropImage(Uri uri, int outputSize) {
        // For example, the camera result can arrive with no saved cameraImageUri.
        if (uri == null) {
            return;
        }
        // Asks for a 1:1 crop of outputSize pixels per side (100 by 100 from both callers),
        // returned inline and handled under request 17.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);   // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputSize);   // 输出图片大小
        intent.putExtra("outputY", outputSize);
        intent.putExtra("scale", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 17);
    }

    private void initViews() {
        // 处理选择图片的视图
        TextView titleLabel = (TextView) findViewById(R.id.titleLabel);
        TextView descriptionLabel = (TextView) findViewById(R.id.descriptionLabel);
        titleLabel.setText(R.string.EditHead);
        descriptionLabel.setText(R.string.CropImage);
        RelativeLayout cameraButton = (RelativeLayout) findViewById(R.id.cameraButton);
        RelativeLayout albumButton = (RelativeLayout) findViewById(R.id.albumButton);
        ImageView cameraImage = (ImageView) cameraButton.findViewById(R.id.image);
        TextView cameraLabel = (TextView) cameraButton.findViewById(R.id.label);
        cameraImage.setImageResource(R.drawable.filetype_camera_2x);
        cameraLabel.setText(R.string.TakePicturesWithCam);
        ImageView albumImage = (ImageView) albumButton.findViewById(R.id.image);
        TextView albumLabel = (TextView) albumButton.findViewById(R.id.label);
        albumImage.setImageResource(R.drawable.filetype_album_2x);
        albumLabel.setText(R.string.ChooseFromAlbum);

        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkCameraPermission();
            }
        });

        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Request 16 routes the picked image to the gallery branch of onActivityResult.
                startActivityForResult(intent, 16);
            }
        });

        // 处理头像RecyclerView
        buildHeadItems();
        RecyclerView headList = (RecyclerView) findViewById(R.id.headList);
        headList.setHasFixedSize(true);
        headList.setLayoutManager(new GridLayoutManager(this, 4));
        final SectionAdapter adapter = new SectionAdapter(this, headItems, 0, R.layout.cell_user_head);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The grid position indexes parentFaceUrls directly, so tapping the fifth icon
                // selects parentFaceUrls[4].
                selectedHeadUrl = WatchFaceUrls.parentFaceUrls[position];
                adapter.setSelectedPosition(position);
            }
        });
        headList.setAdapter(adapter);
        headList.addItemDecoration(new GridSpacingItemDecoration(this, 0, (int) getResources().getDimension(R.dimen.normalInternalSpace)));
        // Preselects the icon whose URL equals the one passed in; an unknown URL leaves nothing
        // highlighted.
        if (!TextUtils.isEmpty(selectedHeadUrl)) {
            for (int i = 0; i < WatchFaceUrls.parentFaceUrls.length; i++) {
                if (selectedHeadUrl.equals(WatchFaceUrls.parentFaceUrls[i])) {
                    adapter.setSelectedPosition(i);
                    break;
                }
            }
        }
    }

    /**
     * Items carry only images, and their order follows headIconIds and therefore parentFaceUrls.
     */
    private void buildHeadItems() {
        headItems = new ArrayList<>();
        for (int headIconId : headIconIds) {
            ListItem item = new ListItem();
            item.setImageResId(headIconId);
            headItems.add(item);
        }
    }


    /**
     * 修改用户头像
     */
    private void uploadHead(byte[] data) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(UserSelectHeadImageActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    // On 10000 the screen returns the URL the server reports in request.extras
                    // under "url", not the grid selection.
                    if (request.statusCode == 10000) { // 修改成功
                        Intent data = new Intent();
                        data.putExtra("INTENT_KEY_HEAD_IMAGE_URL", (String) request.extras.get("url"));
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        ErrorDialogs.showErrorCode(UserSelectHeadImageActivity.this, R.string.ModifyHeadError, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getUserModel().uploadAvatar(request, data);
    }


    //创建照片
    private File createImageFile() {
        File file;
        // On API 30 and above the photo goes straight to the public Pictures directory with no
        // directory check; below that, the image cache directory is created if needed.
        if (Build.VERSION.SDK_INT >= 30) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + File.separator + createImageFileName());
        } else {
            File dir = new File(StoragePaths.imageCacheDir);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    ErrorDialogs.showErrorRes(this, R.string.errorCreateDirFailed);
                    // Returning null makes openCamera stop without launching the camera, and the
                    // error dialog is the only feedback.
                    return null;
                }
            }
            file = new File(StoragePaths.imageCacheDir, createImageFileName());
        }
        return file;

    }

    private String createImageFileName() {
        long time = System.currentTimeMillis();
        Date date = new Date(time);
        // Names are IMG_ followed by the date and a six-digit time plus ".png"; with one-second
        // resolution, two captures in the same second get the same name.
        SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
        String dateTime = format.format(date);
        String filename = dateTime + ".png";
        return filename;
    }

    /**
     * 检查相机权限
     */
    private void checkCameraPermission() {
        // Before API 23 the camera permission is granted at install, so the camera opens straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查相机权限
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                    == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                // 需要先向用户说明为何需要相机权限
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new CustomDialog.Builder(this).setTitle(R.string.tipsTitle)
                            .setMessage(R.string.pleaseGiveTheCameraPermission)
                            .setPositiveButton(R.string.doProcess,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            requestCameraPermission();
                                            dialog.dismiss();
                                        }
                                    }).show();
                } else { // 申请相机权限
                    requestCameraPermission();
                }
            }
        } else {
            openCamera();
        }
    }

    private void openCamera() {
        File file = createImageFile();
        if (file == null)
            return;
        // Kept in the field because the capture result will not include it, and
        // onSaveInstanceState preserves it across recreation.
        cameraImageUri = Uri.fromFile(file);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Request 15 routes the capture back to the camera branch of onActivityResult.
        startActivityForResult(cameraIntent, 15);
    }

    /**
     * 动态申请权限
     */
    public void requestCameraPermission() {
        // 208 is the code that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA,}, 208);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 208) {
            // 请求被中断时grantResults可能为空
            if (grantResults.length > 0 && grantResults[0] == 0) {
                openCamera();
            } else {
                // On denial, both buttons of the explanation dialog only log, so the user stays on
                // this screen and can retry or use the gallery.
                PermissionHelper.showPermissionDialog(this, getString(R.string.select_photo_failed), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("test", "!permissionAllGranted " + " return");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d("test", "!permissionAllGranted " + " return");
                    }
                });

            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The camera output location is kept, so a pending photo survives recreation.
        if (cameraImageUri != null) {
            outState.putParcelable("INTENT_KEY_CAMERA_IMAGE_URI", cameraImageUri);
        }
    }
}
