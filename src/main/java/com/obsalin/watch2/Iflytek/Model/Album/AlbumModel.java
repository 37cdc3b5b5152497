package com.obsalin.watch2.Iflytek.Model.Album;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import rx.subjects.PublishSubject;

/**
 * The watch album: pages of photos, deleting photos, the remote shot (the watch takes a photo on
 * request; the outcome arrives by push "photograph") and the local copies of downloaded photos.
 */
public class AlbumModel extends ResponseParser {

    public enum REMOTE_CAMERA_STATE {Waiting, Success, Fail, TimeOut}

    /** A remote shot still Waiting after this long turns into TimeOut */
    private static final long REMOTE_CAMERA_TIMEOUT_MILLIS = 60 * 1000;

    // Event Sources
    public PublishSubject<REMOTE_CAMERA_STATE> cameraStateSubject = PublishSubject.create();
    /** Emits 0 when a watch reports a new picture */
    public PublishSubject<Integer> integerSubject = PublishSubject.create();

    private Map<String, REMOTE_CAMERA_STATE> cameraStates = new HashMap<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private Map<String, Runnable> cameraTimeouts = new HashMap<>();

    /** null while no remote shot was asked for on this watch */
    public REMOTE_CAMERA_STATE getState(String watchId) {
        return cameraStates.get(watchId);
    }

    public void setState(String watchId, REMOTE_CAMERA_STATE state) {
        cameraStates.put(watchId, state);
        cameraStateSubject.onNext(state);
    }

    /**
     * pageType 1 is the remote-shot album, 2 the watch's own photos. A positive count asks for up
     * to count photos newer than fromId, a negative one for older ones; fromId -2 means the
     * newest. The photos go to extras "photo_list".
     */
    public void requestPicSync(final LongTimeoutRequest request, String watchId, int pageType, long fromId, int count) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchId);
        params.put("type", String.valueOf(pageType));
        params.put("fromid", String.valueOf(fromId));
        params.put("count", String.valueOf(count));

        request.url = "https://api.example/watch/getpiclist";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject json = JSON.parseObject(request.response);
                    ArrayList<PhotoInfo> photos = new ArrayList<>();
                    JSONArray list = json.getJSONArray("photo_list");
                    if (list != null) {
                        for (int i = 0; i < list.size(); i++) {
                            photos.add(new PhotoInfo(list.getJSONObject(i)));
                        }
                    }
                    request.extras.put("photo_list", photos);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /** Asks the watch to take a photo; once the server accepts, the shot is Waiting. */
    public void requestPhotograph(final LongTimeoutRequest request, final String watchId) {
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchId);

        request.url = "https://api.example/watch/photograph";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    setState(watchId, REMOTE_CAMERA_STATE.Waiting);
                    Runnable previous = cameraTimeouts.remove(watchId);
                    if (previous != null) {
                        handler.removeCallbacks(previous);
                    }
                    Runnable timeout = new Runnable() {
                        @Override
                        public void run() {
                            cameraTimeouts.remove(watchId);
                            if (getState(watchId) == REMOTE_CAMERA_STATE.Waiting) {
                                setState(watchId, REMOTE_CAMERA_STATE.TimeOut);
                            }
                        }
                    };
                    cameraTimeouts.put(watchId, timeout);
                    handler.postDelayed(timeout, REMOTE_CAMERA_TIMEOUT_MILLIS);
                }
            }
        });
        // Listeners run last to first, so this one (added last) sets the state before the
        // caller's listener reads it.
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void deletePhotos(LongTimeoutRequest request, String watchId, List<Long> ids) {
        StringBuilder sb = new StringBuilder();
        for (Long id : ids) {
            if (sb.length() > 0) sb.append(",");
            sb.append(id);
        }
        Map<String, String> params = new HashMap<>();
        params.put("watchid", watchId);
        params.put("ids", sb.toString());

        request.url = "https://api.example/watch/delpics";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void requestPicDelete(LongTimeoutRequest request, String watchId, List<Long> ids) {
        deletePhotos(request, watchId, ids);
    }

    /** Path of the local copy of a photo, "" when there is none */
    public String getCachedPhotoPath(String watchId, String photoId) {
        return AppManager.getInstance().getSharedDataModel().getAlbumPhotoCacheUri(watchId, photoId);
    }

    public String getLocalPhotoPath(String watchId, String photoId) {
        return getCachedPhotoPath(watchId, photoId);
    }

    public void cachePhoto(Context context, String watchId, String photoId, File file) {
        AppManager.getInstance().getSharedDataModel().saveAlbumPhotoCache(watchId, photoId, file.getAbsolutePath());
    }

    /**
     * Downloads the photo into the app's cache directory and returns the file, or null when the
     * download fails. Blocks, so callers run it off the main thread.
     */
    public File downloadPhoto(Context context, String url) {
        File dir = new File(context.getCacheDir(), "album");
        dir.mkdirs();
        File file = new File(dir, Integer.toHexString(url.hashCode()) + ".jpg");
        Request request = new Request.Builder().url(OurHttpClient.resolveUrl(url)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            try (InputStream is = response.body().byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
                byte[] bytes = new byte[2048];
                int len;
                while ((len = is.read(bytes)) != -1) {
                    fos.write(bytes, 0, len);
                }
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public File loadPhotoFile(Context context, String url) {
        return downloadPhoto(context, url);
    }
}
