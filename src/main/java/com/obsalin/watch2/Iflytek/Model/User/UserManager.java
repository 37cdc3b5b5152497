/*
 * Keeps the signed-in account in memory, mirrors it to preferences under five keys, and sends the
 * account requests to the user service. Each request method fills in a caller-supplied
 * LongTimeoutRequest with its URL, params and HTTP method, adds a completion callback and enqueues
 * it on the app's request manager. Every callback calls the inherited applyResult before it reads
 * statusCode. Status 10000 is the only status that changes local state, and it does so through
 * updateUserInfo, which saves, swaps and then signals userChanges. Values the caller needs back
 * are placed in request.extras.
 */
package com.obsalin.watch2.Iflytek.Model.User;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.subjects.PublishSubject;

public class UserManager extends ResponseParser
{
    /**
     * Emits after every updateUserInfo call, always with the value 0, so subscribers should treat
     * it only as a "reload now" signal and read getUserInfo. Being a PublishSubject, it does not
     * replay earlier emissions to late subscribers.
     */
    public PublishSubject<Integer> userChanges = PublishSubject.create();

    public UserManager() {
        // Any key missing from preferences loads as an empty string, so on a fresh install the id
        // and token are empty rather than null.
        userInfo = loadUserInfo();
    }

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        // Hands out a new UserInfo built from the held one, not the field itself, so callers
        // cannot change the held object through the returned reference.
        return new UserInfo(userInfo);
    }

    /**
     * Saves first, then replaces the field, then signals. A subscriber that reacts to the signal
     * therefore sees the new values both in memory and in preferences.
     */
    private  void updateUserInfo(UserInfo userInfo) {
        saveUserInfo(userInfo);
        this.userInfo = userInfo;
        userChanges.onNext(0);
    }

    private UserInfo loadUserInfo()
    {
        UserInfo r =  new UserInfo();
        r.setId(PrefsHelper.getString("APP_SP_KEY_LOGIN_USER_ID", ""));
        r.setPhone(PrefsHelper.getString("APP_SP_KEY_LOGIN_USER_PHONE", ""));
        r.setName(PrefsHelper.getString("APP_SP_KEY_LOGIN_USER_NAME", ""));
        r.setHeadImage(PrefsHelper.getString("APP_SP_KEY_LOGIN_USER_HEADIMAGE", ""));
        r.setToken(PrefsHelper.getString("APP_SP_KEY_LOGIN_TOKEN", ""));
        return r;
    }

    private void saveUserInfo(UserInfo uinfo) {
        // A null argument writes nothing. The caller still replaces the field and still signals.
        if (uinfo == null) return;
        PrefsHelper.putString("APP_SP_KEY_LOGIN_USER_ID", uinfo.getId());
        PrefsHelper.putString("APP_SP_KEY_LOGIN_USER_PHONE", uinfo.getPhone());
        PrefsHelper.putString("APP_SP_KEY_LOGIN_USER_NAME", uinfo.getName());
        PrefsHelper.putString("APP_SP_KEY_LOGIN_USER_HEADIMAGE", uinfo.getHeadImage());
        PrefsHelper.putString("APP_SP_KEY_LOGIN_TOKEN", uinfo.getToken());
    }

    /**
     * Clears the id, name, head image and token but leaves the phone, so the last phone number
     * stays saved and is reloaded on the next start. The held object is changed in place and then
     * passed through updateUserInfo to persist it and signal.
     */
    public void logout() {
        // 取消用户所有通知
        NotificationManager manager = (NotificationManager) AppManager.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels every notification this app has posted, not just the ones tied to the account.
        manager.cancelAll();

        userInfo.setId("");
        userInfo.setName("");
        userInfo.setHeadImage("");
        userInfo.setToken("");

        updateUserInfo(userInfo);
    }

    /**
     * The result reaches the caller only through the request object. On success extras holds
     * "userinfo". On status 10011 extras holds "pwd_error_retry_seconds".
     */
    public void login(LongTimeoutRequest request, String phone, String pwd, String deviceId, String watchFactory, String lan) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("pwd", pwd);
        params.put("did", deviceId);
        params.put("factory_type", watchFactory);
        params.put("client_plat", "1");
        params.put("lan", lan);

        request.url = "https://service.example/user/login";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject jsonObj = JSONObject.parseObject(request.response);
                    // The user is built from the response's "userinfo" object, not from the phone
                    // and password that were sent.
                    JSONObject user = jsonObj.getJSONObject("userinfo");
                    UserInfo userInfo = new UserInfo(user);

                    List<WatchInfo> watchInfoList = new ArrayList<>();
                    JSONArray watchs = jsonObj.getJSONArray("watchs");
                    // A missing or empty "watchs" array gives an empty list, and updateWatchList
                    // is still called with it.
                    if ((watchs != null) && (!watchs.isEmpty())) {
                        for (int i = 0; i < watchs.size(); i++) {
                            watchInfoList.add(new WatchInfo(watchs.getJSONObject(i)));
                        }
                    }
                    // Here userChanges fires before the watch list is updated. smsLogin does these
                    // two steps in the opposite order.
                    updateUserInfo(userInfo);
                    AppManager.getInstance().getWatchManagerModel().updateWatchList(watchInfoList);
                    // A fresh map replaces any extras already on the request, so the caller should
                    // read extras only after completion.
                    request.extras = new HashMap<>();
                    request.extras.put("userinfo", userInfo);
                }
                else if (request.statusCode == 10011) {
                    JSONObject jsonObj = JSONObject.parseObject(request.response);
                    // fastjson's getIntValue returns 0 when the field is absent, so the caller
                    // gets 0 seconds rather than a missing key.
                    int time = jsonObj.getIntValue("pwd_error_retry_seconds");
                    request.extras = new HashMap<>();
                    request.extras.put("pwd_error_retry_seconds", time);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The factory type and the weak-password flag are fixed here, and only the user-entered fields
     * vary.
     */
    public void register(LongTimeoutRequest request, String phone, String pwd, String username, String headImage, String smsCode) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("pwd", pwd);
        params.put("username", username);
        params.put("headimageurl", headImage);
        params.put("smscode", smsCode);
        params.put("factory_type", "cydetra");
        params.put("rejectWeakPwd", String.valueOf(true));

        request.url = "https://service.example/user/regist";
        request.method = OurRequest.ResRequestMethod.Post;
        request.params = params;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    // Local state is built from the params that were sent, not from the response.
                    // No id is set, and the token is stored as an empty string.
                    UserInfo userInfo = new UserInfo();
                    userInfo.setPhone(request.params.get("phone"));
                    userInfo.setName(request.params.get("username"));
                    userInfo.setHeadImage(request.params.get("headimageurl"));
                    userInfo.setToken("");

                    updateUserInfo(userInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void updateUsername(LongTimeoutRequest request, String username) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        // editinfo takes both name and head image, so the current head image is sent with the new
        // name to keep it unchanged.
        params.put("headimageurl", userInfo.getHeadImage());

        request.url = "https://service.example/user/editinfo";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    // The name is read back from the request params, so the value stored is
                    // exactly the one that was sent.
                    userInfo.setName(request.params.get("username"));
                    updateUserInfo(userInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void updateHeadImage(LongTimeoutRequest request, String url) {
        Map<String, String> params = new HashMap<>();
        // The current name goes along with the new image URL, mirroring updateUsername.
        params.put("username", userInfo.getName());
        params.put("headimageurl", url);

        request.url = "https://service.example/user/editinfo";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    userInfo.setHeadImage(request.params.get("headimageurl"));
                    updateUserInfo(userInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void requestLogout(LongTimeoutRequest request) {
        request.url = "https://service.example/user/logout";
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The local logout runs on every completion, whatever the status code, so the user
                // is signed out locally even if the server call fails.
                applyResult(request);
                logout();
                if (request.statusCode == 10000) {
                    logout();
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * A successful change leaves the held user info untouched. The caller inspects
     * request.statusCode after completion.
     */
    public void changePassword(LongTimeoutRequest request, String oldPassword, String newPassword) {
        Map<String, String> params = new HashMap<>();
        params.put("oldpwd", oldPassword);
        params.put("newpwd", newPassword);
        params.put("rejectWeakPwd", String.valueOf(true));

        request.url = "https://service.example/user/modifypwd";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                int statusCode = request.statusCode;
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * Sent as a GET. The type value is passed through unchanged to tell the server what the code
     * is for.
     */
    public void requestSmsCode(LongTimeoutRequest request, String phone, String  type) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("factory_type", "cydetra");
        params.put("type", type);

        request.url = "https://service.example/user/getmsmcode";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                int statusCode = request.statusCode;
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * The held user info is left unchanged, so a reset does not sign the user in. A login call
     * must follow.
     */
    public void resetPassword(LongTimeoutRequest request, String phone, String smsCode, String newPwd) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("pwd", newPwd);
        params.put("rejectWeakPwd", String.valueOf(true));

        request.url = "https://service.example/user/resetpwd";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                int statusCode = request.statusCode;
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void loginWithSms(LongTimeoutRequest request, String phone, String smsCode, String deviceId) {
        // Fixes the language to "zh_cn". Callers that need another language use smsLogin directly.
        this.smsLogin(request, phone, smsCode, deviceId, "zh_cn");
    }

    /**
     * Follows the login flow with an SMS code in place of a password. It uses a fixed factory type
     * and has no branch for status 10011, so extras is set only on success.
     */
    public void smsLogin(LongTimeoutRequest request, String phone, String smsCode, String deviceId, String lang) {
        Map<String, String> params = new HashMap<>();
        params.put("phone", phone);
        params.put("smscode", smsCode);
        params.put("client_plat", "1");
        params.put("factory_type", "cydetra");
        params.put("did", deviceId);
        params.put("lan", lang);

        request.url = "https://service.example/user/smslogin";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject jsonObj = JSONObject.parseObject(request.response);
                    JSONObject user = jsonObj.getJSONObject("userinfo");
                    UserInfo userInfo = new UserInfo(user);

                    List<WatchInfo> watchInfoList = new ArrayList<>();
                    JSONArray watchs = jsonObj.getJSONArray("watchs");
                    if ((watchs != null) && (!watchs.isEmpty())) {
                        for (int i = 0; i < watchs.size(); i++) {
                            watchInfoList.add(new WatchInfo(watchs.getJSONObject(i)));
                        }
                    }
                    // The watch list is updated before updateUserInfo, so subscribers to
                    // userChanges already find the new watches.
                    AppManager.getInstance().getWatchManagerModel().updateWatchList(watchInfoList);
                    request.extras = new HashMap<>();
                    request.extras.put("userinfo", userInfo);

                    updateUserInfo(userInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }


    public void updatePhone(LongTimeoutRequest request, String phoneNew, String smsCode, String oldPwd) {
        Map<String, String> params = new HashMap<>();
        // The old phone comes from the held user info, so this call assumes the account was loaded
        // or signed in first.
        params.put("phone_old", userInfo.getPhone());
        params.put("phone_new", phoneNew);
        params.put("smscode",smsCode);
        params.put("oldpwd", oldPwd);

        request.url = "https://service.example/user/updatephone";
        request.params = params;
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    // The new phone is read back from the params that were sent. The other fields
                    // keep their held values.
                    userInfo.setPhone(request.params.get("phone_new"));
                    updateUserInfo(userInfo);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    public void uploadAvatar(LongTimeoutRequest request, byte[] headIcon) {
        String base64Img = "";
        if (headIcon != null) {
            // NO_WRAP keeps the Base64 text on one line with no line breaks inside the parameter.
            // A null array sends an empty imgdata.
            base64Img = Base64.encodeToString(headIcon, Base64.NO_WRAP);
        }

        request.url = "https://service.example/user/uploadimg";
        request.params = new HashMap<>();
        request.params.put("imgdata", base64Img);
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000) {
                    JSONObject jsonObj = JSONObject.parseObject(request.response);
                    // Only the uploaded image's URL is returned in extras. The held head image
                    // changes only when that URL is passed to updateHeadImage.
                    String url = jsonObj.getString("url");
                    request.extras = new HashMap<>();
                    request.extras.put("url", url);
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    /**
     * No local state changes on any status. The caller reads the outcome from the request after
     * completion.
     */
    public void updateDeviceId(LongTimeoutRequest request, String deviceId) {
        request.url = "https://service.example/user/updatedid";
        request.params = new HashMap<>();
        request.params.put("did", deviceId);
        request.method = OurRequest.ResRequestMethod.Post;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                int statusCode = request.statusCode;
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
