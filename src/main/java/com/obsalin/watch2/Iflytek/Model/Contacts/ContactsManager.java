/*
 * Caches each watch's contact list by watch id, and keeps at most one editable deep copy of the
 * current watch's list for edit screens to change and then upload. fetchContacts and
 * uploadContacts fill a request passed in by the caller, attach a completion callback and enqueue
 * it. When the status is 10000, the callback writes the cache and pushes 0 through changeSubject
 * so subscribers can reload. After a successful upload, the edited list becomes the cache entry
 * and the editable copy is dropped, so the next edit session copies fresh from the cache. The
 * "full" checks count roles in the editable copy. The normal-contact limit comes from
 * per-product-type values recorded by refreshMaxContactNum, and defaults to 20.
 */
package com.obsalin.watch2.Iflytek.Model.Contacts;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsManager extends ResponseParser {
    /**
     * Maps watch id to the list last fetched or uploaded for that watch.
     */
    private HashMap<String, List<ContactsInfo>> contactsCache = new HashMap<>();
    /**
     * Emits 0 on every cache write; the value only signals that something changed.
     */
    private rx.subjects.PublishSubject<Integer> changeSubject = rx.subjects.PublishSubject.create();
    /**
     * Not keyed by watch id. It is built from whichever watch is current at the first
     * getEditableContacts call, and kept until a successful upload clears it or setContacts
     * replaces it.
     */
    private List<ContactsInfo> contacts;    //可修改的，缓存联系人的复制
    /**
     * Maps product type to the normal-contact limit; isNormalContactsFull falls back to 20 for
     * types with no entry.
     */
    private Map<String,Integer> maxContactNumByType = new HashMap<String,Integer>();

    /**
     * put replaces any earlier list for the same watch, and every write notifies subscribers.
     */
    private void cacheContacts(String watchId,List<ContactsInfo> ci_list){
        contactsCache.put(watchId,ci_list);
        changeSubject.onNext(0);
    }

    //获取缓存联系人列表的副本
    public List<ContactsInfo> getContacts() {
        // Returns a new list each call, so callers cannot add to or remove from the cached list.
        // The ContactsInfo elements are shared, though, so editing one changes the cache too.
        List<ContactsInfo> result = new ArrayList<>();

        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
        List<ContactsInfo> ci = contactsCache.get(watchId);
        if (ci != null){
            result.addAll(ci);
        }
        return result;
    }


    //获取可修改的副本
    public List<ContactsInfo> getEditableContacts() {
        //最多缓存一份可修改的副本
        if (contacts == null){
            // Built lazily, only once. Each element is copied with the copy constructor, so edits
            // stay out of the cache until an upload succeeds. A watch with no cache entry yields
            // an empty list, and that empty list is kept.
            contacts = new ArrayList<>();
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            List<ContactsInfo> ci_list = contactsCache.get(watchId);
            if (ci_list != null){
                for (ContactsInfo ci:ci_list){
                    contacts.add(new ContactsInfo(ci));
                }
            }
        }
        return contacts;
    }

    /*刷新最多联系人类型数据*/
    public void refreshMaxContactNum(Context baseActivity){
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if(watchInfo!=null){
            // The limit is read for the given context and stored under the current watch's product
            // type. With no current watch, nothing changes.
            int num = AppManager.getInstance().getExtraModel().getMaxContacts(baseActivity);
            if (maxContactNumByType.containsKey(watchInfo.getProductType())){
                maxContactNumByType.remove(watchInfo.getProductType());
            }
            maxContactNumByType.put(watchInfo.getProductType(), num);
            Log.d("maxContactNum","type"+watchInfo.getProductType()+" num:"+num);
        }
    }

    /*普通联系人数量是否超过限制*/
    public boolean isNormalContactsFull(){
        // Requires a current watch; a null WatchInfo here throws NullPointerException.
        String type = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getProductType();
        int CONTACTS_MAX_NUM  = 20;     //默认联系人上限
        if(maxContactNumByType.containsKey(type)){
            CONTACTS_MAX_NUM = maxContactNumByType.get(type);
            Log.d("maxContactNum","num:"+CONTACTS_MAX_NUM);
        }
        Log.d("maxContactNum","type"+type+" num:"+CONTACTS_MAX_NUM);
        int num = 0;
        if (contacts != null){
            for (int i=0; i<contacts.size(); i++){
                if (contacts.get(i).isHaveAuthorityNormal()){
                    num++;
                }
            }
        }
        // Counts the contact about to be added. With a limit of 20 and 20 existing normal
        // contacts, num becomes 21 > 20, so it is full. With 19 existing, num is 20, which is not
        // > 20. If no editable copy exists, num is 1.
        num++;
        return (num>CONTACTS_MAX_NUM);      //如果把新增的联系人加入，超过联系人个数限制
    }

    /*紧急联系人数量是否超过限制*/
    public boolean isEmergencyContactsFull(){
        // A fixed limit of 5, whatever the product type; the counting works the same way as for
        // normal contacts.
        final int CONTACTS_MAX_NUM = 5;     //紧急联系人上限
        int num = 0;
        if (contacts != null){
            for (int i=0; i<contacts.size(); i++){
                if (contacts.get(i).isHaveAuthorityEmergency()){
                    num++;
                }
            }
        }
        num++;
        return (num>CONTACTS_MAX_NUM);      //如果把新增的联系人加入，超过联系人个数限制
    }

    /*所有类型（包括紧急联系人、普通联系人、监护人）联系人数量是否超过限制*/
    public boolean isContactsFull(){
        // True only when all three role checks are full. && stops at the first check that is not
        // full.
        return  isNormalContactsFull() &&
                isEmergencyContactsFull() &&
                isMonitorContactsFull();
    }

    /*监护人数量是否超过限制*/
    public boolean isMonitorContactsFull(){
        final int CONTACTS_MAX_NUM = 5;     //监护人上限
        int num = 0;
        if (contacts != null){
            for (int i=0; i<contacts.size(); i++){
                if (contacts.get(i).isHaveAuthorityMonitor()){
                    num++;
                }
            }
        }
        num++;
        return (num>CONTACTS_MAX_NUM);      //如果把新增的联系人加入，超过联系人个数限制
    }

    /**
     * Keeps the given list itself, not a copy, and uploadContacts sends that list. Passing null
     * makes the next getEditableContacts rebuild from the cache.
     */
    public void setContacts(List<ContactsInfo> contacts) {
        this.contacts = contacts;
    }

    public ContactsInfo getContact(int index) {
        // A negative index asks for a fresh unsaved contact, which is not added to the list. If
        // there is no editable copy or the index is out of range, it returns null. Otherwise it
        // returns the live element, so edits go straight into the editable copy.
        if (index < 0)          return new ContactsInfo();    //初始化新联系人，包括检查一般联系人数量
        if (contacts == null)   return null;
        if (contacts.size() <= 0 || contacts.size() <= index)   return null;
        return contacts.get(index);
    }

    public rx.subjects.PublishSubject<Integer> getChangeSubject() {
        return changeSubject;
    }

    public void fetchContacts(LongTimeoutRequest request){

        // The watch id is captured before sending, so the result is cached under the watch that
        // was current at fetch time even if the user switches watches meanwhile.
        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();


        request.url = "https://api.example/watch/getcontacts";
        request.params = new HashMap<>();
        request.params.put("watchid", watchId);
        request.method = OurRequest.ResRequestMethod.Get;

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);

                if (request.statusCode == 10000){

                    JSONObject json = JSON.parseObject(request.response);
                    List<ContactsInfo> ci_list = new ArrayList<>();
                    JSONArray contacts_json_array =json.getJSONArray("list");
                    // A missing or empty "list" still caches an empty list, which replaces the
                    // earlier contacts and fires a change.
                    if (contacts_json_array != null && !contacts_json_array.isEmpty()){
                        for (int i=0; i < contacts_json_array.size(); i++){
                            ContactsInfo ci = new ContactsInfo(contacts_json_array.getJSONObject(i));
                            ci_list.add(ci);
                        }

                    }

                    cacheContacts(watchId,ci_list);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }



    /**
     * Serialises the editable copy. If none was built, it sends an empty list. New contacts go out
     * with id "-1", and roles go out as getType's code string.
     */
    public void uploadContacts(LongTimeoutRequest request){

        String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        request.url = "https://api.example/watch/saveallcontacts";
        request.params = new HashMap<>();
        //生成上传的json string
        JSONArray array = new JSONArray();
        if (contacts != null && contacts.size()>0){
            for (ContactsInfo c: contacts){
                JSONObject cJson = new JSONObject();

                cJson.put("id", c.getId());
                cJson.put("phone", c.getPhone());
                cJson.put("name", c.getName());
                cJson.put("short_num", c.getShortNumber());
                cJson.put("type", c.getType());

                cJson.put("headimageurl",c.getHeadImageUrl());

                array.add(cJson);
            }
        }
        JSONObject requestJson = new JSONObject();
        requestJson.put("list", array);
        requestJson.put("watchid", watchId);


        // The whole payload travels as one json_string parameter, sent with PostWithJson.
        request.params.put("json_string", requestJson.toString());

        request.method = OurRequest.ResRequestMethod.PostWithJson;

        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.statusCode == 10000){
                    // Caches the list that contacts refers to when the callback runs, then clears
                    // the field so the next edit starts from a fresh copy.
                    cacheContacts(watchId, contacts);
                    contacts = null;
                }else if(request.statusCode == 32201
                        || request.statusCode == 32203
                        || request.statusCode == 32204
                        || request.statusCode == 32205){
                    //超出联系人数量限制时，返回服务端的上限
                    JSONObject json = JSON.parseObject(request.response);
                    // For these four codes, the server's "limit" is put into request.extras for
                    // the caller to read. getIntValue gives 0 if the key is absent.
                    int max = json.getIntValue("limit");
                    request.extras.put("limit", max);
                }
            }
        });

        AppManager.getInstance().getRequestManager().enqueue(request);
    }
}
