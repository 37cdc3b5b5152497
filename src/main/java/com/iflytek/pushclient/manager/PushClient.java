/*
 * Runs the service side of the push SDK as one process-wide object that ties together device-id
 * acquisition, the payload connection, app binding, heartbeat alarms and the election of a single
 * main push process through a named local server socket. A connection needs a device id: without
 * one, a DidRequestTask asks TokenManager for a token, and onTokenReceived sets the id, connects,
 * drains queued bind tasks and reports device info. Heartbeats run on an AlarmManager alarm that
 * starts PushService, and handleHeartbeatAlarm reschedules that alarm and then pings the
 * connection. The stopped flag, set by shutdown, ends both the heartbeat and the reconnect paths.
 */
package com.iflytek.pushclient.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.pushclient.Callback;
import com.iflytek.pushclient.config.ConfigData;
import com.iflytek.pushclient.config.ConfigManager;
import com.iflytek.pushclient.device.BindCallback;
import com.iflytek.pushclient.device.ConnectCallback;
import com.iflytek.pushclient.log.LogCollector;
import com.iflytek.pushclient.core.packet.proto.PushCommand;
import com.iflytek.pushclient.data.PushConstants;
import com.iflytek.pushclient.manager.PushService;
import com.iflytek.pushclient.util.DateUtils;
import com.iflytek.pushclient.util.DeviceEnv;
import com.iflytek.pushclient.util.NetworkUtils2;
import com.iflytek.pushclient.util.PushLog;
import com.iflytek.pushclient.util.PushSettings;
import com.iflytek.pushclient.util.StringUtils;
import com.iflytek.pushclient.util.ThreadPoolManager;
import com.iflytek.pushclient.util.Utility;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 客户端
 */
public final class PushClient implements ConnectCallback, BindCallback,
        TokenManager.TokenCallback {
	/**
	 * Created once by getInstance; every later call returns it, whatever context is passed.
	 */
	private static PushClient instance;
	final private String logTag = "PushSDK";
	private MessageCallback listener;
	private PendingIntent alarmIntent;
	/**
	 * Added as milliseconds to the current time when the alarm is scheduled.
	 */
	private int heartRate;// 当前设置的心跳时间间隔
	/**
	 * Holds bind requests waiting for a device id. runPendingTasks hands them all to the thread
	 * pool once a token arrives, and addBindTask keeps at most one entry per package and app id.
	 */
	private List<Runnable> pendingTasks;
	private Context appContext;
	private ConfigData config;

	private Handler handler;
	private TokenManager didManager;
	private ClientManager bindManager;
	private ConnectManager connectionManager;
	private MessageManager pushSender;
	private AckManager messageSender;
	private DeviceInfo deviceInfo;


	/**
	 * Non-null while this process holds the named socket. A name can be bound by only one process
	 * at a time, so holding it is what makes this process the main push service.
	 */
	private LocalServerSocket serverSocket;
	final private String socketName = 
			"com.iflytek.pushclient.manager.PushService.singelinstance";
	private int retryCount = 0;
	private final int retryDelay = 3 * 1000;
	private LocalSocket clientSocket = null;
	private boolean stopped = false;
	public int connectState = 0;
	/**
	 * Set only by initLocalServer once the socket is held; handleStartCommand branches on it.
	 */
	private boolean mainService = false;
	private boolean unbinding;// 是否处在注销过程中，用于LocalSocket抛出异常时需不需要重试MainService
	/**
	 * Connects to the main service's socket and blocks reading, so the loop ends only when that
	 * peer closes or fails. The failure path asks for a main-service check unless shutdown has set
	 * unbinding, and the socket is closed in every case.
	 */
	private Runnable localSocketTask = new Runnable() {
		@Override
		public void run() {
			try {
				PushLog.logWarn(logTag, "localSocketTask.run");
				clientSocket = new LocalSocket();
				LocalSocketAddress addr = new LocalSocketAddress(socketName);
				clientSocket.connect(addr);
				while (clientSocket.getInputStream() != null) {
					byte[] buffer = new byte[512];

					int length;
					length = clientSocket.getInputStream().read(buffer);

					PushLog.logWarn(logTag, "localSocketTask.run | read length = " + length);
					// A read of -1 means the peer closed the socket. Turning it into an exception
					// sends control to the retry path below.
					if (length < 0) {
						throw new IOException("the reader return -1");
					}
				}
				PushLog.logWarn(logTag,
						"localSocketTask.run | connect to " + socketName);

			} catch (Exception e) {
				PushLog.logWarnWithThrowable(logTag, "localSocketTask.run | error", e);
				if (!unbinding) {
					retryMainService();
				}
			} finally {
				closeLocalSocket();
			}

		}
	};



	private int connectFailures = 0;

	/**
	 * Does the same work as handleNetworkChanged: it asks for a token when no device id exists and
	 * otherwise sends a heartbeat. It does nothing after shutdown.
	 */
	private Runnable connTask = new Runnable() {

		@Override
		public void run() {
			if (!stopped) {// 已经stop不能发心跳或者网络状态变化
				if (!didManager.hasDid()) {
					PushLog.logWarn(logTag, "connTask.run | no did!!!!!!--->request token");
					ThreadPoolManager.executor.execute(new DidRequestTask(PushClient.this, Utility.getAppKey(appContext)));
				}else{
					connectionManager.handleHeartbeat();
				}
			}
		}
	};

	/**
	 * 设备普通级别信息的监听
	 */
	private DeviceInfo.DeviceCallback deviceCallback = new DeviceInfo.DeviceCallback() {
	};

	/**
	 * Construction order matters. The configuration must be loaded before the managers that take
	 * server URLs from it, and connectionManager must exist before AckManager, applyHeartRate and
	 * setListener use it.
	 */
	private PushClient(Context context) {

		appContext = context.getApplicationContext();

		// Reuses an existing ConfigManager when one was already made; otherwise it creates one
		// from the application context.
		ConfigManager configManager = ConfigManager.peekInstance();
		if (configManager == null) {
			configManager = ConfigManager.getInstance(appContext);
		}
		config = configManager.getConfig();

		// The no-argument Handler binds to the calling thread's Looper, so the first getInstance
		// call must come from a thread that has one.
		handler = new Handler();
		didManager = new TokenManager(appContext, config.getServer().getTokenServer());

		bindManager = ClientManager.getInstance(appContext);
		bindManager.setServerUrl(config.getServer().getClientServer());

		connectionManager = new ConnectManager(appContext,config.getServer().getPayloadServer());

		pushSender = new MessageManager(appContext, bindManager);
		messageSender = new AckManager(appContext, connectionManager);
		deviceInfo = new DeviceInfo(appContext, config.getServer().getTagServer());

		pendingTasks = new CopyOnWriteArrayList<Runnable>();

		heartRate = getHeartRate();
		PushLog.logWarn(logTag, "setHeartBeatRate as " + heartRate);
		// The interval is pushed to the connection and the alarm PendingIntent is built up front
		// only when heartbeats are enabled.
		if (PushConstants.HEARTBEATABLE) {
			applyHeartRate(heartRate);
			createAlarmIntent();
		}

		// The message dispatcher and the ack sender both listen on the same connection for
		// incoming pushes.
		setListener(pushSender);
		connectionManager.addPushListener(messageSender);
	}

	/**
	 * Uses double-checked locking. The lock is taken only while the instance is still missing, and
	 * the second check inside it stops two threads from both constructing one.
	 */
	public static PushClient getInstance(Context context) {

		if (instance == null) {
			synchronized (PushClient.class) {
				if (instance == null) {
					instance = new PushClient(context);
				}
			}
		}

		return instance;
	}


	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	/**
	 * 设置消息监听
	 */
	public void setListener(MessageCallback listener) {
		this.listener = listener;
		connectionManager.addPushListener(this.listener);
	}

	/**
	 * 连接消息服务器
	 */
	public void connect() {

		PushLog.logWarn(logTag, "connect");
		// Connects only once a device id exists. Otherwise it requests one, and onTokenReceived
		// does the connect.
		if (didManager.hasDid()) {
			// The device id must be set on the connection before connect. The first heartbeat
			// alarm is then scheduled from now.
			connectionManager.setDeviceId(didManager.getDid());
			connectionManager.connect();
			reportPushInfo(didManager.getDid());
			PushLog.logWarn(logTag, "setHeartbeatAlarm when connect");
			setHeartbeatAlarm();
		} else {
			// No alarm is set on this path; runPendingTasks sets it once onTokenReceived fires.
			ThreadPoolManager.executor.execute(new Runnable() {
				@Override
				public void run() {
					ThreadPoolManager.executor.execute(new DidRequestTask(PushClient.this, Utility.getAppKey(appContext)));
				}
			});
		}
	}
	
	/**
	 * Returns true when this process already held the socket or binds it now. It returns false
	 * when binding throws, which happens when another process already holds the name, and then
	 * mainService is left as it was.
	 */
	public boolean initLocalServer() {
		if (serverSocket != null) {
			mainService = true;
			return true;
		}
		try {
			PushLog.logError(logTag, "initPushSDK start");
			serverSocket = new LocalServerSocket(socketName);
			PushLog.logError(logTag, "localServerSocket start");
			String pkg = appContext.getPackageName();
			// Records this package in PushSettings as the current main push package.
			PushSettings.peekInstance().saveAsync(
					"com.iflytek.pushclient.cur_pkg", pkg);
			PushLog.logError(logTag, "Socket SPSeting start");
			PushLog.logWarn(logTag, "initPushSDK | Main PushService is " + pkg);

			// A new main service starts its heartbeat retry count from zero.
			retryCount = 0;
			mainService = true;
			return true;
		} catch (Exception e) {
			PushLog.logError(logTag, e.getMessage());
			PushLog.logError(logTag, "initSocket | I am a slave:" + appContext.getPackageName());
			return false;
		}
	}
	
	/**
	 * 上报设备与应用信息
	 * 
	 * @param did
	 */
	private void reportPushInfo(String did) {
		// Without a device id there is nothing to report under, so log collection is not started.
		if (TextUtils.isEmpty(did)) {
			return;
		}
		// appId falls back to an empty string when none has been saved.
		if (config != null && config.getClientParams() != null) {
			String version = config.getClientParams().getVersion();
			String appId = PushSettings.peekInstance().getString2("appId", "");
			String mac = DeviceEnv.getMacAddress3(appContext);
			LogCollector.init(appContext, did, version, appId, mac);
		}
	}

	private void closeLocalServerSocket() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
				// The reference is cleared only after a successful close.
				serverSocket = null;
			} catch (Exception e) {
				PushLog.logError(logTag, "closeLocalServerSocket | localServerSocket close error");
			}
		}
	}

	private void retryMainService() {
		sendCheckMainPushService();
	}

	private void closeLocalSocket() {
		if (clientSocket != null) {
			try {
				clientSocket.close();
				clientSocket = null;
			} catch (IOException e) {
				PushLog.logError(logTag, "localSocketTask.run | close localSocket error");
			}
		}
	}

	/**
	 * Broadcasts a request to re-check which process is the main push service.
	 * FLAG_INCLUDE_STOPPED_PACKAGES lets it reach apps in the stopped state. From API 26 it is
	 * addressed explicitly to this package's RegistrationReceiver, because manifest receivers no
	 * longer get most implicit broadcasts there.
	 */
	private void sendCheckMainPushService() {
		PushLog.logWarn(logTag, "sendCheckMainPushService");
		try {
			Intent intent = new Intent(
					"com.iflytek.pushclient.action.METHOD");
			intent.putExtra(
					"method",
					"method_check_pushservice");
			intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			if (Build.VERSION.SDK_INT >= 26) {
				intent.setComponent(new ComponentName(appContext.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
			}
			appContext.sendBroadcast(intent);
		} catch (Exception e) {
			PushLog.logErrorWithThrowable(logTag, "onPushAppRemoved | error", e);
		}
	}

	/**
	 * Returns null and leaves alarmIntent unset when there is no context. FLAG_CANCEL_CURRENT
	 * cancels any earlier matching PendingIntent, so an alarm still holding that old one will not
	 * fire.
	 */
	private PendingIntent createAlarmIntent() {
		if (appContext == null) {

			PushLog.logDebug(logTag,
					"context is null,initAlarmSender falied");
			return null;
		}
		Intent i = new Intent();
		i.putExtra("com.iflytek.pushclient.ALARM_ALERT",
				"OK");
		i.setClass(appContext, PushService.class);

		alarmIntent = PendingIntent.getService(appContext, 0, i,
				PendingIntent.FLAG_CANCEL_CURRENT);

		return alarmIntent;
	}

	/**
	 * Caches the PendingIntent so that cancelAlarm cancels the same one setHeartbeatAlarm
	 * scheduled.
	 */
	public PendingIntent getAlarmIntent() {

		if (alarmIntent == null) {

			alarmIntent = createAlarmIntent();

		}
		return alarmIntent;
	}

	/**
	 * Also assigns the stored value to heartRate. A missing (-1) or non-positive stored value
	 * returns the configured push interval instead, while the field keeps the stored value; the
	 * constructor then overwrites the field with the returned one.
	 */
	private int getHeartRate() {
		heartRate = PushSettings.getInstance(appContext).getInt(
				"heart_rate", -1);
		PushLog.logWarn(logTag, "getInterval " + heartRate);
		if (heartRate <= 0) {
			return config.getPushParams().getInterval();
		}
		return heartRate;
	}

	/**
	 * Cancels first so that at most one heartbeat alarm is pending.
	 */
	private void setHeartbeatAlarm() {
		cancelAlarm();
		// 设置闹铃

		PushLog.logWarn(logTag, "retry=" + retryCount + "  设置广播心跳，时间：" + heartRate);
		PushLog.logWarn(logTag, "HREATBEAT_RETRY_TIME=" + PushConstants.HEARTBEAT_RETRY_TIME);
		// Once retryCount exceeds HEARTBEAT_RETRY_TIME, the method broadcasts state 100021 to the
		// app's PushReceiver and returns with no alarm set. The alarm-driven heartbeat then stays
		// stopped until something schedules it again.
		if (PushConstants.HEARTBEAT_RETRY_TIME < retryCount) {
			PushLog.logWarn(logTag,
					"已超过设置的心跳重试，或网络连接异常 ");
			// 将返回信息通知给用户
			Intent psChange = new Intent(
					"com.iflytek.pushclient.action.RECEIVE");
			psChange.putExtra("method",
					"method_state_changed");
			psChange.putExtra("method_state",
					100021);
			psChange.putExtra("massage_return_type",
					"已超过设置的心跳重试，或网络连接异常 ");
			if (Build.VERSION.SDK_INT >= 26) {
				psChange.setComponent(new ComponentName(appContext.getPackageName(), "com.iflytek.pushclient.PushReceiver"));
			}
			appContext.sendBroadcast(psChange);
			return;
		}
		Calendar ca = Calendar.getInstance();

		int rate = getHeartRate();// 如果提供的延迟时间没有效，则使用默认时间

		// Calendar is lenient by default, so an overflowing millisecond field carries into seconds
		// and minutes. For example, at 10:00:00.500 with a rate of 60000 the field becomes 60500,
		// which gives 10:01:00.500.
		ca.set(Calendar.MILLISECOND, ca.get(Calendar.MILLISECOND) + rate);
		long time = ca.getTimeInMillis();

		AlarmManager am = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);
		// From API 19, plain set may be batched and delayed, so setExact is used there to keep the
		// heartbeat on time.
		if (Build.VERSION.SDK_INT > 18) {
			am.setExact(AlarmManager.RTC_WAKEUP, time, getAlarmIntent());
		} else {
			am.set(AlarmManager.RTC_WAKEUP, time, getAlarmIntent());
		}

		PushLog.logWarn(logTag, "setHeartbeatAlarm | next alarm time = "+ DateUtils.formatMillis(time));

	}

	/**
	 * 取消广播心跳
	 */
	public void cancelAlarm() {

		PushLog.logWarn(logTag, "cancelAlarm");

		AlarmManager am = (AlarmManager) appContext
				.getSystemService(Context.ALARM_SERVICE);

		// Cancelling works by matching the cached PendingIntent; if none exists yet, one is
		// created first.
		PendingIntent iAlarm = getAlarmIntent();

		am.cancel(iAlarm);

	}
	
	

	/**
	 * 设置连接的心跳间隔
	 */
	private void applyHeartRate(int interval) {
		// Applies only to the live connection; setHeartbeatInterval is the caller that also
		// persists the value.
		connectionManager.setHeartbeatInterval(interval);
	}

	/**
	 * 保存并应用心跳间隔
	 * 
	 * @param interval
	 */
	public void setHeartbeatInterval(int interval) {
		PushLog.logWarn(logTag, "setHeartbeatInterval " + interval);
		// Saved under heart_rate so getHeartRate returns it from now on, including after a
		// restart. The alarm is then rescheduled with it.
		PushSettings.getInstance(appContext).setInt("heart_rate", interval);
		applyHeartRate(interval);
		setHeartbeatAlarm();
	}

	/**
	 * 处理绑定
	 * 
	 * @param pkgName
	 * @param appId
	 * @param forceBind
	 */
	public void handleBind(String pkgName, String appId, boolean forceBind) {
		PushLog.logWarn(logTag, "handleBind | pkgName = " + pkgName + ", appId = " + appId + ", forceBind = " + forceBind+ " did is:"+didManager.getDid());
		
		if (!TextUtils.isEmpty(PushConstants.deviceId)) {
			PushSettings.peekInstance().getClientString(
					"com.iflytek.pushclient.vdid");
		} else {
			PushSettings.peekInstance().getClientString(
					"com.iflytek.pushclient.did");
		}

		String xPushInstalledStr = PushSettings.peekInstance()
				.getClientString("xpush_installed");
		// An empty xpush_installed marker means first run. A token is then always requested and
		// the bind queued behind it, without looking at any saved bind or id.
		if (TextUtils.isEmpty(xPushInstalledStr)) {
			// 首次安装：先取号，再执行绑定
			PushLog.logWarn(logTag, "handleBind | did is empty, request did first!");
			ThreadPoolManager.executor.execute(new DidRequestTask(this, appId));
			addBindTask(pkgName, appId, forceBind, false);
			PushSettings.peekInstance().saveAsync("xpush_installed", "1");
		} else {
			PushSettings.peekInstance().saveAsync("xpush_installed", "1");
			// Without forceBind, an app already bound for this appId gets success reported at once
			// with no server call. With a device id it binds now; otherwise it waits for a token,
			// as in the first-run case.
			if (!forceBind && bindManager.hasBind(pkgName, appId)) {
				onBindSuccess(pkgName, appId, didManager.getDid());
			} else if (didManager.hasDid()) {
				bindManager.bindAsync(pkgName, appId, didManager.getDid(), this, forceBind, false);
			} else {
				PushLog.logWarn(logTag, "handleBind | did is empty, request did first!");
				ThreadPoolManager.executor.execute(new DidRequestTask(this, appId));

				addBindTask(pkgName, appId, forceBind, false);
			}

		}

	}

	/**
	 * Both branches add the task. Duplicates are judged by BindTask.equals on package and app id
	 * only, so a second request for an app that is already queued is dropped even if its forceBind
	 * or retry flags differ.
	 */
	private void addBindTask(String pkgName, String appId, boolean forceBind,
			boolean retry) {
		if (pendingTasks.isEmpty()) {
			pendingTasks.add(new BindTask(this, pkgName, appId, forceBind, retry));
		} else {

			BindTask task = new BindTask(this,pkgName, appId, forceBind, retry);
			if (!pendingTasks.contains(task)) {
				pendingTasks.add(task);
			}
		}
	}


	public void unbindApp(String pkgName, String appId) {
		bindManager.unbindClient(pkgName, appId, didManager.getDid(), this);
	}

	private void handleNetworkChanged() {
		// When offline, nothing is done here; the next alarm or resume tries again.
		if (!NetworkUtils2.isNetworkConnected(appContext)) {

			PushLog.logWarn(logTag, "handleConnecteChanged | network is not connected");
			return;
		}

		// Drops any posted connTask, since the same work is done inline below.
		handler.removeCallbacks(connTask);

		if (!stopped) {// 已经stop不能发心跳或者网络状态变化
			if (!didManager.hasDid()) {
				PushLog.logWarn(logTag, "connTask.run | no did!!!!!!--->request token");
				ThreadPoolManager.executor.execute(new DidRequestTask(this, Utility.getAppKey(appContext)));
			} else {
				connectionManager.handleHeartbeat();
			}
		}
	}

	/**
	 * The next alarm is scheduled before the heartbeat is sent, so the cycle continues even if the
	 * heartbeat fails.
	 */
	public void handleHeartbeatAlarm() {
		PushLog.logWarn(logTag, "handleHeartbeatAlarm");
		if (!stopped) {
			setHeartbeatAlarm();
		}
		if (!stopped) {
			handleNetworkChanged();
		}

		// After shutdown, an arriving alarm only disconnects at once, with no callback, and clears
		// the alarm.
		if (stopped) {
			if (connectionManager != null) {
				connectionManager.disconnect(null, 0);
				cancelAlarm();
			}
		}
	}

	public void shutdown(Callback callback, long timeout) {

		// stopped and unbinding are set before the local socket is closed. Closing makes the
		// blocked read in localSocketTask fail, and unbinding keeps that failure from triggering a
		// main-service check.
		stopped = true;
		unbinding = true;
		cancelAlarm();
		closeLocalSocket();
		closeLocalServerSocket();
		
		if (connectionManager != null) {
			connectionManager.disconnect(callback, timeout);
		}
	}

	/**
	 * Returns whether this process is, or has just become, the main push service. A non-main
	 * process tries to take the socket again; success means the previous holder no longer has it,
	 * so this process takes over, unbinds the app when asked, and connects.
	 */
	public boolean handleStartCommand(String pkgName, boolean isUnbind) {

		PushLog.logWarn(
				logTag,
				"onStartCommand | isUnbind =" + isUnbind);

		String appId = PushSettings.peekInstance().getString2(
				"appId", "");

		if (mainService) {
			if (isUnbind) {
				PushLog.logWarn(logTag,
						"handleUnBind | I am main PushService, unbind this app");
				unbindApp(pkgName, appId);
			}
			return true;
		} else {// 再次尝试占用LocalServerSocket
			PushLog.logWarn(
					logTag,
					"handleUnBind | I am not main PushService, re init LocalServerSocket!");
			initLocalServer();

			if (mainService) {// 占用成功，自己作为主push进程
				PushLog.logNotice(logTag,
						"handleUnBind |Main PushService app is uninstall");

				if (isUnbind) {
					unbindApp(pkgName, appId);
					PushLog.logNotice(logTag,
							"handleUnBind | I am a new ain PushService, unbind app and connect");
				}

				connect();
				return true;
			} else {
				return false;
			}

		}

	}

	public boolean isStopped() {
		return stopped;
	}

	public void setStopped(boolean stopped) {
		this.stopped = stopped;
	}

	/**
	 * Called by TokenManager with the new ids. The connection is started and a device id now
	 * exists before pending bind tasks run. runPendingTasks also schedules the heartbeat alarm.
	 */
	@Override
	public void onTokenReceived(String did, String sid) {
		PushLog.logWarn(
				logTag,
				"onGetDidSuccess | did = " + did + ", sid = " + sid);
		
		connectionManager.setDeviceId(did);
		connectionManager.connect();
		runPendingTasks();
		reportPushInfo(did);
	}

	@Override
	public void onTokenError() {
		PushLog.logWarn(logTag, "onGetDidFailed");
	}

	@Override
	public void onBindSuccess(String pkgName, String appId, String did) {
		PushLog.logWarn(logTag,
				"onBindSuccess | pkgName = " + pkgName + ", did = " + did
						+ ", appId = " + appId);

		if (listener != null) {
			listener.onAppBind(pkgName, appId, did, 0);
		}
		// A successful bind also brings up the connection if it is down.
		if (!connectionManager.isConnected()) {
			PushLog.logWarn(logTag, "onBindSuccess | connect");
			connect();
		}

	}

	@Override
	public void onBindFailed(int errCode, String errMsg, String pkgName,
			String appId, boolean forceBind) {

		PushLog.logWarn(
				logTag,
				"onBindFailed | code = " + errCode + ", info = " + errMsg
						+ ", pkgName = " + pkgName + ", appId = " + appId
						+ ", forceBind = " + forceBind);

		if (errCode == -9000) {// 网络异常会返回-9000， 需要重绑
			// The retry is queued with retry set and runs when runPendingTasks next drains the
			// queue, which onTokenReceived does. For this code no error reaches the listener.
			addBindTask(pkgName, appId, forceBind, true);
			PushLog.logWarn(logTag,
					"onBindFailed | it is notwork error, add bind task, rebind");
		} else {
			// Any other code is reported with a null device id.
			if (listener != null) {
				listener.onAppBind(pkgName, appId, null, errCode);
			}
		}
	}

	public void runPendingTasks() {
		PushLog.logWarn(logTag, "runTask()...");

		// Tasks are taken from the front one at a time and each is handed to the thread pool, so
		// they start in queue order but may run concurrently.
		synchronized (pendingTasks) {
			while (!pendingTasks.isEmpty()) {

				Runnable task = pendingTasks.get(0);
				pendingTasks.remove(0);

				ThreadPoolManager.executor.execute(task);
			}
		}
		setHeartbeatAlarm();
	}

	/**
	 * Reported through onAppUnBind with code 0.
	 */
	@Override
	public void onBindSuccessNoDid(String pkgName, String appId) {
		PushLog.logWarn(logTag, "onBindSuccess | pkgName = " + pkgName
						+ ", appId = " + appId);

		if (listener != null) {
			listener.onAppUnBind(pkgName, appId, 0);
		}

	}

	public void handleAliasBind(String pkgName, String appId, String alias) {
		pushSender.handleNotificationClick(pkgName, appId, alias);
	}

	public void handleAliasUnbind(String pkgName, String appId, String alias) {
		pushSender.handleNotificationDelete(pkgName, appId, alias);
	}
	
	public void handleCmd(String cmd) {
		PushLog.logWarn(logTag, "handleCmd | cmd = " + cmd);
		
		// Only ReLogin is acted on; other commands are just logged. It clears the saved ids and
		// binds, stops the client, and sends a relogin broadcast, addressed to this package's
		// RegistrationReceiver from API 26.
		if (PushCommand.CmdType.ReLogin.toString().equals(cmd)){
			didManager.resetDidAndSid();
			bindManager.reset();
			shutdown(null, 0);
			
			try {
				Intent intent = new Intent("com.iflytek.pushclient.action.BIND_SYNC");
	            intent.putExtra("method", "relogin");
	            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
	            if (Build.VERSION.SDK_INT >= 26) {
	            	intent.setComponent(new ComponentName(appContext.getPackageName(), "com.iflytek.pushclient.manager.RegistrationReceiver"));
				}
	            appContext.sendBroadcast(intent);
			}catch (Exception e) {
				PushLog.logWarnWithThrowable(logTag, "handleCmd error", e);
			}
			
		}
	}

	public void handleOnResume() {
		PushLog.logWarn(logTag, "handleOnResume");
		handleNetworkChanged();
	}

	public void handlePushTime(String pkgName, String appId, String timeSet, int msgCacheNum) {
		PushLog.logWarn(logTag, "handlePushTime | pkgName = " + pkgName + ", appId = " + appId +
				", timeSet = " + timeSet + ", msgCacheNum = " + msgCacheNum);
		bindManager.setPushTime(pkgName, appId, timeSet, msgCacheNum);
	}

	public void handleTags(String pkgName, String appId, int cmd, String tags, String type) {
		PushLog.logWarn(logTag, "handleTags | pkgName = " + pkgName + ", appId = " + appId +
				", cmd = " + cmd + ", tags = " + tags);
		deviceInfo.sendTagsAsync(pkgName, appId, didManager.getDid(), cmd, tags, type);
	}

	public void handleRegister(String pkgName, String appId) {
		pushSender.dispatchCachedMessages(pkgName, appId);
	}
	
	public void handleSlientTime(String pkgName, String appId, String timeSet) {
		PushLog.logWarn(logTag, "handleSlientTime | pkgName = " + pkgName + ", appId = " + appId +
				", timeSet = " + timeSet);
		bindManager.setSilentTime(pkgName, appId, timeSet);
	}

    /**
     * Requests a token for the given app key; the result comes back to outer through
     * TokenCallback.
     */
    private class DidRequestTask implements Runnable {
	    private final PushClient outer;

		private String appId;

		public DidRequestTask(PushClient c, String appId) {
			this.outer = c;
			this.appId = appId;
		}

		@Override
		public void run() {
			didManager.requestToken(appId, outer);
		}
	}

	/**
	 * Binds one app with the current device id when run. Equality and hash use only package and
	 * app id, so hashCode needs both to be non-null.
	 */
	private class BindTask implements Runnable {
		private String appId;
		private String pkgName;
		private final PushClient outer;
		
		private boolean forceBind = false;
		private boolean retry = false;

		public BindTask(PushClient c, String pkgName, String appId, boolean forceBind, boolean retry) {
			super();
			this.outer = c;
			this.pkgName = pkgName;
			this.appId = appId;
			this.forceBind = forceBind;
			this.retry = retry;
		}

		@Override
		public void run() {
			PushLog.logWarn(logTag, "BindTask.run");
			bindManager.bindAsync(pkgName, appId, didManager.getDid(), outer, forceBind, retry);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof BindTask)) {
				return false;
			}
			BindTask bindTask = (BindTask) o;
			if (StringUtils.isEqual(this.appId, bindTask.appId)
					&& StringUtils.isEqual(this.pkgName, bindTask.pkgName)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return this.pkgName.hashCode() * 31 + this.appId.hashCode();
		}

	}

}
