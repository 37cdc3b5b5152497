/*
 * Shows a contact's head image, whose URL arrives in the launching intent, and lets the admin of
 * the current watch replace it through a bottom sheet offering camera, gallery or cancel. Results
 * come back through onActivityResult in one chain: a camera shot (request 15) is turned upright
 * from its EXIF orientation on a background thread, a gallery pick (16) goes straight to the
 * system crop screen, and the crop result (17) is recompressed and uploaded. After a successful
 * upload the new URL is displayed and handed back to the caller as the activity result. Only
 * cameraImageUri is kept in the saved instance state.
 */
package com.obdalor.cn.UI.Contacts;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.ItemAdapter;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.cydetra.juphoonvideolib.util.LogUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.common.util.FileUriUtil;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ContactHeadImageActivity extends BaseActivity {
  /**
   * 联系人头像路径
   */
  private String headImageUrl;

  private ImageView headImageView;

  /**
   * 底部弹出窗口
   */
  private BottomSheetDialog imageSheetDialog;

  /**
   * 弹出窗口子项
   */
  private ItemAdapter sheetAdapter;
  /**
   * Built in initViews and used as the sheet's content view; the dialog itself is created lazily
   * on the first titlebar click.
   */
  private RecyclerView sheetRecyclerView;

  private LoadingDialog loadingDialog;

  /**
   * Target file of the camera intent, set in launchCamera; it is saved and restored so request 15
   * can still find the photo if the activity was recreated while the camera app was in front.
   */
  private Uri cameraImageUri;
  /**
   * Output file of the crop intent, set in startCrop and read when request 17 returns.
   */
  private Uri cropImageUri;

  /**
   * The same key is used to read the initial URL and to return the new one, so the caller must use
   * this exact string both ways.
   */
  String intentKeyContactHeadImageUrl = "INTENT_KEY_CONTACT_HEAD_IMAGE_URL";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Restored before the views are built so a pending camera result can still be resolved.
    if (savedInstanceState != null) {
      cameraImageUri = savedInstanceState.getParcelable(KEY_CAMERA_IMAGE_URI);
    }
    setContentView(R.layout.activity_contacts_head_image);
    // Must run before initViews, which hands sheetAdapter to the RecyclerView; reversing the calls
    // would attach a null adapter.
    initSheetItems();
    initViews();
  }

  private static final String KEY_CAMERA_IMAGE_URI = "KEY_CAMERA_IMAGE_URI";

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable(KEY_CAMERA_IMAGE_URI, cameraImageUri);
  }

  /**
   * 初始化弹出窗口的子元素
   */
  private void initSheetItems() {
    Intent intent = getIntent();
    headImageUrl = intent.getStringExtra(intentKeyContactHeadImageUrl);

    ArrayList<ItemAdapter.ItemData> items = new ArrayList<>();
    // Sheet rows appear in this order: take photo, choose photo, cancel. The listener fields are
    // assigned by field initializers before onCreate runs, so they are non-null here.
    items.add(new ItemAdapter.ItemData(getResources().getColor(R.color.BlueMain), getString(R.string.take_photo), cameraClickListener));
    items.add(new ItemAdapter.ItemData(getResources().getColor(R.color.BlueMain), getString(R.string.choose_a_photo), pickClickListener));
    items.add(new ItemAdapter.ItemData(getResources().getColor(R.color.Gray333), getString(R.string.cancel), cancelClickListener));
    sheetAdapter = new ItemAdapter(items);
  }

  private void initViews() {

    setTitleResId(R.string.contact_head_image);

    // Only an admin of the current watch gets the change button; everyone else can only view the
    // image.
    if (AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().isAdmin()) {
      TextView tvHeadImage = (TextView) findViewById(R.id.tv_titlebar_right);
      tvHeadImage.setVisibility(View.VISIBLE);
      tvHeadImage.setText(R.string.change_head_image);
      tvHeadImage.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The dialog is built once and reused; by the time a click can arrive, initViews has
          // finished and sheetRecyclerView is set.
          if (imageSheetDialog == null) {
            imageSheetDialog = new BottomSheetDialog(ContactHeadImageActivity.this);
            imageSheetDialog.setContentView(sheetRecyclerView);
            // setContentView wraps the RecyclerView in the sheet container, so the behaviour is
            // taken from its parent.
            final BottomSheetBehavior behavior = BottomSheetBehavior
                .from((View)sheetRecyclerView.getParent());
            imageSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                // Resets to collapsed on dismiss so the next show starts in the same state instead
                // of wherever the user dragged it.
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
              }
            });
          }
          imageSheetDialog.show();
        }
      });
    }

    sheetRecyclerView = new RecyclerView(this);
    sheetRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    sheetRecyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
    sheetRecyclerView.setHasFixedSize(true);
    sheetRecyclerView.setAdapter(sheetAdapter);

    headImageView = (ImageView) findViewById(R.id.iv_contact_head_image);
    // DATA caches the originally fetched bytes; default_contact is shown until the image loads.
    GlideImageLoader.with(this)
        .load(headImageUrl)
        .diskCacheStrategy(DiskCacheStrategy.DATA)
        .placeholder(R.drawable.default_contact)
        .into(headImageView);
  }

  //请求Camera权限
  private void requestCameraAndCapture() {
    // Runtime permission exists only from API 23; below that the camera starts directly. Otherwise
    // there are three paths: already granted launches the camera, a needed rationale shows an
    // explanation first, and anything else requests the permission at once.
    if (Build.VERSION.SDK_INT >= 23) {
      int checkSelfPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
      if (checkSelfPermission == PackageManager.PERMISSION_GRANTED) {
        launchCamera();
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.CAMERA)) {
        new CustomDialog.Builder(this)
            .setTitle(R.string.tips)
            .setMessage(R.string.camera_permission_needed_to_capture_image)
            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // syncUserInfo issues the permission request with code 207; the answer arrives in
                // onRequestPermissionsResult.
                syncUserInfo();
                dialog.dismiss();
              }
            })
            .show();
      } else {
        syncUserInfo();
      }
    } else {
      launchCamera();
    }
  }

  //权限自定义动作
  private View.OnClickListener settingPermissionClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d("test", "!permissionAllGranted  return");
    }
  };
  //权限自定义动作
  private View.OnClickListener cancelPermissionClick = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      Log.d("test", "!permissionAllGranted  return");
    }
  };

  //启动摄像头
  private void launchCamera() {
    // A null file means the image folder could not be created and an error was already shown, so
    // the camera is not started.
    File cameraImageFile = createImageFile();
    if (cameraImageFile == null) {
      return;
    }
    // Passing a file URI as EXTRA_OUTPUT makes the camera write the full-size image there instead
    // of returning a thumbnail.
    cameraImageUri = Uri.fromFile(cameraImageFile);
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
    startActivityForResult(intent, 15);
  }

  //访问相册
  private View.OnClickListener pickClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (imageSheetDialog != null) {
        //调用系统的相册。
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 16);
        imageSheetDialog.dismiss();
      }
    }
  };

  private View.OnClickListener cameraClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (imageSheetDialog != null) {
        // Requests permission or starts the camera first, then closes the sheet.
        requestCameraAndCapture();
        imageSheetDialog.dismiss();
      }
    }
  };

  private View.OnClickListener cancelClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (imageSheetDialog != null) {
        imageSheetDialog.dismiss();
      }
    }
  };


  public void syncUserInfo() {
    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 207);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 207) {
      // Only CAMERA was requested, so only the first entry is checked.
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        launchCamera();
      } else {
        // On denial the helper dialog is shown with the two listeners above, which only log.
        PermissionHelper.showPermissionDialog(this,
            this.getResources().getString(R.string.camera_permission_denied_tips),
            settingPermissionClick,
            cancelPermissionClick);
      }
    }
  }

  private File createImageFile() {
    // From Android 11 (R) the file goes into the public Pictures directory, which is not created
    // here; older versions use StoragePaths.imageCacheDir, created on demand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String imageFileNameR = File.separator + createImageFileName();
      return new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES) + imageFileNameR);
    }
    // 保存照片的文件夹
    File imageDir = new File(StoragePaths.imageCacheDir);
    if (!imageDir.exists()) {
      // A failed mkdirs shows an error and returns null; every caller stops on null.
      if (!imageDir.mkdirs()) {
        ErrorDialogs.showErrorRes(this, R.string.unable_to_store_photo);
        return null;
      }
    }
    String imageFileName = createImageFileName();
    return new File(StoragePaths.imageCacheDir, imageFileName);
  }
  /**
   * 创建文件时作为文件的名字使用，直接使用系统时间作为文件名，存储起来也可以根据文件创建时间进行排序
   */
  private String createImageFileName() {
    // The pattern yields IMG_, an 8-digit date, an underscore, a 6-digit time and ".png", so names
    // sort by creation time at one-second resolution.
    long time = System.currentTimeMillis();
    Date date = new Date(time);
    SimpleDateFormat sdf = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
    return sdf.format(date) + ".png";
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled or failed result is ignored for every request code.
    if (resultCode != RESULT_OK) {// 结果码不是成功时直接返回
      return;
    }

    switch (requestCode) {
      case 15:
        // 拍照文件的路径
        final String filePath = FileUriUtil.getPath(this, cameraImageUri);
        // A null bitmap means the file could not be decoded, and nothing further happens.
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap != null) {
          int degree = readExifRotation(filePath);
          // Only quarter turns are corrected; any other reading, including 0, sends the file to
          // crop unchanged.
          if (degree == 90 || degree == 180 || degree == 270) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            // Rotating by 90 or 270 swaps the dimensions, for example 4000x3000 becomes 3000x4000;
            // filtering is on for smoother output.
            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            loadingDialog = LoadingDialogHelper.show(this, loadingDialog);
            // Compressing a full-size PNG is slow, so it runs off the UI thread while the loading
            // dialog is shown.
            new Thread() {
              @Override
              public void run() {
                FileOutputStream fos = null;
                try {
                  // Overwrites the camera file in place, so the crop screen reads the upright
                  // pixels from the same URI.
                  fos = new FileOutputStream(filePath);

                  // 把旋转后的位图写入文件
                  rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

                  fos.flush();
                  fos.close();
                } catch (Exception e) {
                  e.printStackTrace();
                }
                // Dismissing the dialog and starting the crop activity must happen on the UI
                // thread.
                ContactHeadImageActivity.this.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    startCrop(cameraImageUri, 640);
                  }
                });
              }
            }.start();
          } else {
            startCrop(cameraImageUri, 640);
          }
        }
        break;

      case 17:
        if (null != cropImageUri) {
          LogUtils.debug(logTag,"REQUEST_CODE_CROP_PICTURE zoomImageUri = " + cropImageUri.toString());
          LogUtils.debug(logTag,"REQUEST_CODE_CROP_PICTURE getPathFormUri = " + FileUriUtil.getPath(this, cropImageUri));

          // Because the crop intent sets return-data to false, the image is read from the output
          // file rather than from the result intent.
          Bitmap bm = BitmapFactory.decodeFile(FileUriUtil.getPath(this, cropImageUri));

          ByteArrayOutputStream os = new ByteArrayOutputStream();
          if (bm != null) {
            // A 640x640 crop is re-encoded as JPEG at quality 60 to shrink the upload.
            bm.compress(Bitmap.CompressFormat.JPEG, 60, os);
          }else {
            LogUtils.debug(logTag,"REQUEST_CODE_CROP_PICTURE bitmap = NULL");
          }

          byte[] bitmapByte = os.toByteArray();
          uploadAvatar(bitmapByte);
        }

        break;

      case 16://从相册选取图片并剪裁
        // Gallery images go straight to crop with no EXIF rotation step.
        startCrop(data.getData(), 640);
        break;

      default:
        break;

    }


  }

  /**
   * Returns 90, 180 or 270 for the matching EXIF tag, and 0 when the file cannot be read or the
   * tag is missing, normal or any other value such as a flip.
   */
  public static int readExifRotation(String imagePath) {
    ExifInterface exifInterface;
    try {
      exifInterface = new ExifInterface(imagePath);
    } catch (IOException e) {
      e.printStackTrace();
      return 0;
    }
    int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    switch (orientation) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return 90;
      case ExifInterface.ORIENTATION_ROTATE_180:
        return 180;
      case ExifInterface.ORIENTATION_ROTATE_270:
        return 270;
      case ExifInterface.ORIENTATION_NORMAL:
      default:
        break;
    }
    return 0;
  }

  /**
   * Asks the system crop action for a 1:1 square of size x size pixels (640 at every call here),
   * written as PNG to a fresh file instead of being returned in the intent; the result comes back
   * as request 17.
   */
  private void startCrop(Uri src, int size) {
    Intent intent = new Intent("com.android.camera.action.CROP");
    if (Build.VERSION.SDK_INT >= 24) {
      // From API 24 the crop app needs explicit read and write grants on the source URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    intent.setDataAndType(src, "image/*");
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1);// 裁剪框比例
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", size);// 输出图片大小
    intent.putExtra("outputY", size);
    intent.putExtra("scale", true);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
    intent.putExtra("noFaceDetection", true);
    intent.putExtra("return-data", false);
    // The output file is made last; if it is null, no crop starts and cropImageUri keeps its
    // previous value.
    File cropImageFile = createImageFile();
    // createImageFile has already shown an error when it returns null.
    if (cropImageFile == null) {
      return;
    }
    cropImageUri = Uri.fromFile(cropImageFile);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, cropImageUri);

    startActivityForResult(intent, 17);
  }

  /**
   * 上传头像
   */
  private void uploadAvatar(byte[] bitmapByte) {
    // The callback fires on every state change: Getting shows the shared loading dialog, and a
    // finished request dismisses it before the status is checked.
    final LongTimeoutRequest request = new LongTimeoutRequest();
    request.listeners.add(new RequestCallback() {
      @Override
      public void onComplete() {
        if (request.state == OurRequest.ResRequestState.Getting) {
          loadingDialog = LoadingDialogHelper.show(ContactHeadImageActivity.this, loadingDialog);
        } else if (request.isFinished()) {
          LoadingDialogHelper.dismiss(loadingDialog);
          // 10000 means success, and the stored URL is then read from extras under "url".
          if (request.statusCode == 10000) {
            headImageUrl = request.extras.get("url").toString();
            GlideImageLoader.with(ContactHeadImageActivity.this)
                .asBitmap()
                .load(headImageUrl)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .placeholder(R.drawable.default_contact)
                .into(headImageView);
            Intent intent = new Intent();
            intent.putExtra(intentKeyContactHeadImageUrl, headImageUrl);
            // The result is set only on success, and the activity stays open; a caller gets
            // RESULT_OK with the new URL once the user leaves.
            setResult(Activity.RESULT_OK, intent);

          } else {
            ErrorDialogs.showErrorCode(ContactHeadImageActivity.this, R.string.setting_profile, request.statusCode);
          }
        }
      }
    });
    AppManager.getInstance().getUserModel().uploadAvatar(request, bitmapByte);
  }

}
