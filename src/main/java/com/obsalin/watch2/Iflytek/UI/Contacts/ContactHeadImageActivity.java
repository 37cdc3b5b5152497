/*
 * Lets an admin replace a contact's head image and returns the new image URL to the screen that
 * opened it. The current image is loaded from the URL passed in the launching intent. For admins,
 * an Edit toolbar action opens a bottom sheet offering camera, album or cancel. A camera capture
 * (request 15) or an album pick (request 16) feeds cropImage, which asks for a 640x640 square crop
 * written to a cache file (request 17). That cropped file is re-encoded as JPEG and uploaded; on
 * success the new URL is shown and set as the activity result.
 */
package com.obsalin.watch2.Iflytek.UI.Contacts;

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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.config.AppPathConfig;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.BottomMenuAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.subscription.PermissionDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.UriUtils;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ContactHeadImageActivity extends BaseActivity {
  private ImageView headImageView;
  private String headImageUrl;
  /**
   * The same key is read for the incoming URL in initMenu and written for the outgoing URL in
   * uploadHeadImage, so the caller reads both under one name.
   */
  String intentKeyHeadImageUrl = "INTENT_KEY_CONTACT_HEAD_IMAGE_URL";

  private RecyclerView menuRecyclerView;
  private BottomMenuAdapter menuAdapter;
  private BottomSheetDialog bottomSheetDialog;

  /**
   * Set by startCamera before the capture is launched and read back in onActivityResult case 15;
   * it is saved in onSaveInstanceState and restored in onCreate, so it survives the activity being
   * recreated while the camera is in front.
   */
  private Uri cameraImageUri;
  /**
   * Set by cropImage just before the crop is launched and read in case 17; if the cache directory
   * cannot be created, it is not updated and no crop starts.
   */
  private Uri cropImageUri;

  /**
   * Shared by the rotation step and the upload: the current instance is passed back into
   * LoadingDialogs.show and the result is stored here, so a later dismiss acts on the same field.
   */
  private LoadingDialog progressDialog;

  @Override
  protected void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // The bundle is null on first launch; a saved camera URI exists only when the activity is
    // recreated.
    if (bundle != null) {
      cameraImageUri = bundle.getParcelable("cameraImageUri");
    }
    setContentView(R.layout.activity_contact_head_image);
    // initMenu must run first, because initViews hands menuAdapter to the recycler view and would
    // otherwise set a null adapter.
    initMenu();
    initViews();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putParcelable("cameraImageUri", cameraImageUri);
  }

  private void initMenu() {
    // May be null if the extra is absent; initViews loads whatever value is here.
    this.headImageUrl = getIntent().getStringExtra(intentKeyHeadImageUrl);
    ArrayList<BottomMenuAdapter.BottomMenuItem> list = new ArrayList<>();
    list.add(new BottomMenuAdapter.BottomMenuItem(getResources().getColor(R.color.text_color_cell_2),
        getString(R.string.take_picture), takePictureListener));
    list.add(new BottomMenuAdapter.BottomMenuItem(getResources().getColor(R.color.text_color_cell_2),
        getString(R.string.choose_from_album), pickAlbumListener));
    // The cancel entry uses a different colour resource from the two actions above it.
    list.add(new BottomMenuAdapter.BottomMenuItem(getResources().getColor(R.color.text_color_cell_1),
        getString(R.string.cancel), cancelListener));
    this.menuAdapter = new BottomMenuAdapter(list);
  }

  private void initViews() {
    setToolbarTitle(R.string.contact_head_image);

    // Only admins get the Edit action; for other users bottomSheetDialog is never created, so all
    // three menu listeners, which check it for null, do nothing.
    if (AppManager.getInstance().getWatchManager().getCurrentWatchInfo().isAdmin()) {
      TextView view = (TextView) findViewById(R.id.tv_toolbar_next_step);
      view.setVisibility(View.VISIBLE);
      view.setText(R.string.edit);
      view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The sheet is built lazily on the first tap; menuRecyclerView is assigned later in
          // initViews, but before any click can arrive, so it is set by the time this runs.
          if (ContactHeadImageActivity.this.bottomSheetDialog == null) {
            ContactHeadImageActivity.this.bottomSheetDialog = new BottomSheetDialog(ContactHeadImageActivity.this);
            ContactHeadImageActivity.this.bottomSheetDialog.setContentView(ContactHeadImageActivity.this.menuRecyclerView);
            // Once the recycler view is set as content, its parent is the sheet container that
            // carries the behavior; resetting it to collapsed on dismiss makes the sheet reopen at
            // its collapsed height rather than where it was dragged.
            final BottomSheetBehavior behavior = BottomSheetBehavior.from((View) ContactHeadImageActivity.this.menuRecyclerView.getParent());
            ContactHeadImageActivity.this.bottomSheetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialogInterface) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
              }
            });
          }
          ContactHeadImageActivity.this.bottomSheetDialog.show();
        }
      });
    }

    // The menu list is built in code rather than inflated, and becomes the sheet's content on the
    // first Edit tap.
    this.menuRecyclerView = new RecyclerView(this);
    this.menuRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
    this.menuRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
    this.menuRecyclerView.setHasFixedSize(true);
    this.menuRecyclerView.setAdapter(this.menuAdapter);

    headImageView = (ImageView) findViewById(R.id.iv_head_image);
    // Shows the image from the incoming URL, with headimage_default as the placeholder.
    ImageLoader.with(this).
        load(this.headImageUrl).
        diskCacheStrategy(DiskCacheStrategy.c).
        placeholder(R.drawable.headimage_default).
        into(headImageView);
  }

  private View.OnClickListener takePictureListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (ContactHeadImageActivity.this.bottomSheetDialog != null) {
        // The permission check runs before the sheet is dismissed, so the camera launch or the
        // permission request is started first.
        checkCameraPermission();
        ContactHeadImageActivity.this.bottomSheetDialog.dismiss();
      }
    }
  };

  private void checkCameraPermission() {
    // Runtime permissions exist only from Android M onward; older devices go straight to the
    // camera.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        startCamera();
      } else {
        // When the user has denied before, an explanation dialog is shown, and the system request
        // is made only after "got it" is tapped.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
          new CommonDialog.AlertDialogBuilder(this).
              setTitle(R.string.hint).
              setMessage(R.string.tour_permission_hint).
              setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                  requestCameraPermission();
                  dialogInterface.dismiss();
                }
              }).
              show();
        } else {
          requestCameraPermission();
        }
      }
    } else
      startCamera();
  }

  private void startCamera() {
    // createImageFile returns null (after a toast) when the cache directory cannot be made; in
    // that case no capture is launched.
    File imageFile = createImageFile();
    if (imageFile != null) {
      // With a file URI in EXTRA_OUTPUT, the camera writes the full image to that file instead of
      // returning it in the result intent, which is why case 15 reads cameraImageUri and ignores
      // data.
      cameraImageUri = Uri.fromFile(imageFile);
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
      startActivityForResult(intent, 15);
    }
  }

  public void requestCameraPermission(){
    ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.CAMERA},207);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode){
      case 207:
        // An empty grantResults array, as when the request is interrupted, is treated like a
        // denial.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
          startCamera();
        }else {
          // Both buttons of the denial dialog only log, so a denial ends the camera path.
          PermissionDialogs.showPermissionDeniedDialog(this, getResources().getString(R.string.camera), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Log.d("test", "!permissionAllGranted  return");
            }
          }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Log.d("test", "!permissionAllGranted  return");
            }
          });
        }
        break;
    }
  }

  /**
   * Used both for the camera output and for the crop output; the directory is created on demand.
   */
  private File createImageFile() {
    File file = new File(AppPathConfig.ImageCachePath);
    if (!file.exists()) {
      if (!file.mkdirs()) {
        ToastUtils.show(this, R.string.image_cache_dictionary_create_failed);
        return null;
      }
    }
    // Only a path is built here; the file itself is written by the camera or crop activity.
    return new File(AppPathConfig.ImageCachePath, createImageFileName());
  }

  private String createImageFileName() {
    Date date = new Date(System.currentTimeMillis());
    // The quoted IMG is literal, so a name is IMG_, eight date digits, an underscore, six time
    // digits and then .png.
    SimpleDateFormat format = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.getDefault());
    return format.format(date) + ".png";
  }

  private View.OnClickListener pickAlbumListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (ContactHeadImageActivity.this.bottomSheetDialog != null) {
        // ACTION_PICK on external images returns the chosen image's URI in the result data, which
        // case 16 passes straight to the crop.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, 16);
        ContactHeadImageActivity.this.bottomSheetDialog.dismiss();
      }
    }
  };

  private View.OnClickListener cancelListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      if (ContactHeadImageActivity.this.bottomSheetDialog != null) {
        ContactHeadImageActivity.this.bottomSheetDialog.dismiss();
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed results are ignored for all three request codes.
    if (resultCode == Activity.RESULT_OK) {
      switch (requestCode) {
        case 15:
          // The file path is needed both to decode the bitmap and to read its EXIF orientation; if
          // decoding returns null, no crop is started.
          String path = UriUtils.getPath(this, cameraImageUri);
          final Bitmap bitmap = BitmapFactory.decodeFile(path);
          if (bitmap != null) {
            // readImageRotation returns 0 for a normal orientation and for any tag other than the
            // three rotations, so only those three values rotate.
            int degree = readImageRotation(path);
            // Rotated photos are written back upright before cropping
            if (degree == 90
                || degree == 180
                || degree == 270) {
              Matrix matrix = new Matrix();
              matrix.postRotate(degree);
              // For 90 or 270 degrees the width and height swap, for example 4000x3000 becomes
              // 3000x4000; filtering is on for the resampling.
              final Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
              progressDialog = LoadingDialogs.show(ContactHeadImageActivity.this, progressDialog);
              // The rotated bitmap overwrites the captured file off the main thread, behind a
              // loading dialog; the crop then reads that same cameraImageUri, so the upright
              // version is cropped.
              new Thread() {
                @Override
                public void run() {
                  try {
                    String iconDirectory = path;
                    FileOutputStream fout = new FileOutputStream(iconDirectory);
                    newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);
                    fout.flush();
                    fout.close();
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  // Dismissing the dialog and starting the crop activity happen back on the UI
                  // thread; if writing threw, the stack trace is printed and the crop still runs
                  // on the file as it was.
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      LoadingDialogs.dismiss(progressDialog);
                      cropImage(cameraImageUri, 640);
                    }
                  });
                }
              }.start();
            } else {
              cropImage(cameraImageUri, 640);
            }
          }
          break;
        case 16:
          cropImage(data.getData(), 640);
          break;
        case 17:
          if (cropImageUri != null) {
            Bitmap cropImage = BitmapFactory.decodeFile(UriUtils.getPath(this, cropImageUri));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // If the crop file cannot be decoded, the stream stays empty and a zero-length array
            // is still passed to uploadHeadImage.
            if (cropImage != null) {
              cropImage.compress(Bitmap.CompressFormat.JPEG, 60, out);
            }
            // The 640x640 crop is re-encoded as JPEG at quality 60 before upload.
            uploadHeadImage(out.toByteArray());
          }
          break;
      }
    }
  }

  /**
   * Maps the EXIF orientation tag to clockwise degrees; if the file cannot be read, the
   * IOException is printed and 0 is returned.
   */
  public static int readImageRotation(String path) {
    int degree = 0;
    try {
      ExifInterface exifInterface = new ExifInterface(path);
      int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_NORMAL);
      switch (tag) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return degree;
  }

  private void cropImage(Uri uri, int outputSize) {
    // These extras ask the crop activity for a square 1:1 selection scaled to outputSize on both
    // sides, 640x640 from every caller here, written as PNG to cropImageUri rather than returned
    // in the intent.
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", outputSize);
    intent.putExtra("outputY", outputSize);
    intent.putExtra("scale", true);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
    intent.putExtra("noFaceDetection", true);
    intent.putExtra("return-data", false);
    File cropFile = createImageFile();
    // Returning here leaves cropImageUri at its previous value and launches nothing.
    if (cropFile == null) {
      return;
    }
    this.cropImageUri = Uri.fromFile(cropFile);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, this.cropImageUri);
    startActivityForResult(intent, 17);
  }

  private void uploadHeadImage(byte[] heardImageData) {
    final RequestTask task = new RequestTask();
    // While the task is Getting, the loading dialog is shown; once it finishes, the dialog is
    // dismissed, and result code 10000 counts as success.
    task.callbacks.add(new RequestCallback() {
      @Override
      public void onStateChanged() {
        if (task.state == OurRequest.ResRequestState.Getting) {
          progressDialog = LoadingDialogs.show(ContactHeadImageActivity.this, progressDialog);
        } else if (task.isFinished()) {
          LoadingDialogs.dismiss(progressDialog);

          if (task.resultCode == 10000) {
            // The server's new URL replaces headImageUrl, is reloaded into the view and is placed
            // in the result intent; setResult does not finish the activity, so the user stays on
            // this screen.
            headImageUrl = task.result.get("url").toString();
            ImageLoader.with(ContactHeadImageActivity.this).
                asBitmap().
                load(headImageUrl).
                diskCacheStrategy(DiskCacheStrategy.c).
                placeholder(R.drawable.headimage_default).
                into(headImageView);
            Intent intent = new Intent();
            intent.putExtra(intentKeyHeadImageUrl, headImageUrl);
            setResult(Activity.RESULT_OK, intent);
          } else {
            ToastUtils.showError(ContactHeadImageActivity.this,
                R.string.modify_headimage_fail,
                task.resultCode);
          }
        }
      }
    });
    // The callback is registered before the task is handed to the user manager, so it sees every
    // state change of this upload.
    AppManager.getInstance().getUserManager().uploadHeadImage(task, heardImageData);
  }

}
