/*
 * Serves as the app-wide access point: a lazily created singleton that holds the Context and hands
 * out one instance per model or request class, each built on first request and reused afterwards.
 * init should run first, because it stores the Context later given to LocalDataStore and starts
 * the HTTP client, the speech and push SDKs and the crash handler. The local data store is the
 * exception to plain caching: it is rebuilt whenever the current user id changes.
 */
package com.obsalin.watch2.Iflytek.Framework;

import android.content.Context;

import com.iflytek.cloud.SpeechUtility;
import com.iflytek.pushclient.PushManager;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatGroupManager;
import com.obsalin.watch2.Iflytek.Model.Contacts.ContactsManager;
import com.obsalin.watch2.Iflytek.Model.config.WatchConfigStore;
import com.obsalin.watch2.Iflytek.Model.Habit.HabitModel;
import com.obsalin.watch2.Iflytek.Model.Map.MapModel;
import com.obsalin.watch2.Iflytek.Model.watch.WatchRequests;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgModel;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleRepository;
import com.obsalin.watch2.Iflytek.Model.Shared.ChatSyncModel;
import com.obsalin.watch2.Iflytek.Model.Shared.LocalDataStore;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceStatModel;
import com.obsalin.watch2.Iflytek.Model.Study.StudyModel;
import com.obsalin.watch2.Iflytek.Model.User.UserManager;
import com.obsalin.watch2.Iflytek.Model.WatchConfigAndStatus.WatchConfigManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchListManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestDispatcher;
import com.obsalin.watch2.Iflytek.OurUtility.UtilityBootstrap;

public class AppManager {

    /**
     * Created by the first getInstance call and kept for the life of the process.
     */
    private static AppManager instance = null;

    private Context context;

    private RequestDispatcher requestManager;
    private UserManager userModel;
    private ChatSyncModel sharedModel;
    private ScheduleRepository scheduleModel;
    private WatchConfigManager watchConfigModel;
    private HabitModel habitModel;
    private ContactsManager contactsModel;
    private WatchListManager watchManagerModel;
    private DeviceStatModel statModel;
    private MsgModel msgModel;
    private MapModel mapModel;
    private ChatGroupManager chatModel;
    private StudyModel studyModel;
    private WatchRequests miscModel;
    private AlbumModel albumModel;
    private LocalDataStore sharedDataModel;
    private WatchConfigStore extraModel;

    public AppManager() {
        context = null;
        userModel = null;
    }

    public static AppManager getInstance() {
        if (instance == null) instance = new AppManager();
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Order matters here: the HTTP client is initialised before its timeouts are set, and the
     * crash handler is installed here, so crashes before this call go to the default handler.
     */
    public void init(Context context) {
        this.context = context;
        OurHttpClient.init(context);
        // All three values are 20000 ms, that is 20 seconds.
        OurHttpClient.configureTimeouts(20000L, 20000L, 20000L);
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID,engine_mode=msc");
        PushManager.setDebugEnable(true);
        PushManager.startWork(context, "YOUR_APP_ID");
        // The push heartbeat interval is 55 * 1000 = 55000 ms; the call uses this.context, which
        // was assigned at the top of the method.
        PushManager.setHeartRate(55 * 1000, 5, this.context);
        PushManager.setHeartbeatRetryTime(3);
        PushManager.setDefaultHeartBeat(false);
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(context);
        UtilityBootstrap.init();
    }

    /**
     * The getters below share one pattern: create the object on first call, then return the same
     * one. Nothing in this class resets them, so state held in a model survives a user change
     * unless the model clears it itself.
     */
    public RequestDispatcher getRequestManager() {
        if (requestManager == null) requestManager = new RequestDispatcher();
        return requestManager;
    }

    public UserManager getUserModel() {
        if (userModel == null) userModel = new UserManager();
        return userModel;
    }

    public ChatSyncModel getSharedModel() {
        if (sharedModel == null) sharedModel = new ChatSyncModel();
        return sharedModel;
    }

    public ScheduleRepository getScheduleModel() {
        if (scheduleModel == null) scheduleModel = new ScheduleRepository();
        return scheduleModel;
    }

    public WatchConfigManager getWatchConfigModel() {
        if (watchConfigModel == null) watchConfigModel = new WatchConfigManager();
        return watchConfigModel;
    }

    public ContactsManager getContactsModel() {
        if (contactsModel == null) contactsModel = new ContactsManager();
        return contactsModel;
    }

    public WatchListManager getWatchManagerModel() {
        if (watchManagerModel == null) watchManagerModel = new WatchListManager();
        return watchManagerModel;
    }

    public DeviceStatModel getStatModel() {
        if (statModel == null) statModel = new DeviceStatModel();
        return statModel;
    }

    public WatchRequests getMiscModel() {
        if (miscModel == null) miscModel = new WatchRequests();
        return miscModel;
    }

    public MsgModel getMsgModel() {
        if (msgModel == null) msgModel = new MsgModel();
        return msgModel;
    }

    public MapModel getMapModel() {
        if (mapModel == null) mapModel = new MapModel();
        return mapModel;
    }

    public ChatGroupManager getChatModel() {
        if (chatModel == null) chatModel = new ChatGroupManager();
        return chatModel;
    }

    public StudyModel getStudyModel() {
        if (studyModel == null) studyModel = new StudyModel();
        return studyModel;
    }

    public HabitModel getHabitModel() {
        if (habitModel == null) habitModel = new HabitModel();
        return habitModel;
    }

    public AlbumModel getAlbumModel() {
        if (albumModel == null) albumModel = new AlbumModel();
        return albumModel;
    }

    /**
     * Unlike the other getters, this cached store is tied to a user id. It is replaced when none
     * exists yet, when the current id is null, or when the id differs from the store's owner. For
     * example, after user A and then user B log in, the next call builds a new store for B; with a
     * null id, every call builds a fresh store.
     */
    public LocalDataStore getSharedDataModel() {
        String userId = getUserModel().getUserInfo().getId();
        if (
                sharedDataModel == null ||
                        userId == null ||
                        !userId.equals(sharedDataModel.getOwnerId())) {

            // Uses the stored context, so init or setContext must have run first.
            sharedDataModel = new LocalDataStore(context, userId);
        }
        return sharedDataModel;
    }

    public WatchConfigStore getExtraModel() {
        if (extraModel == null) extraModel = new WatchConfigStore();
        return extraModel;
    }
}
