/*
 * Schedules, for each bound app, an alarm broadcast at the start of its next push-time window,
 * taken from a weekly map of PushTimeSet keyed by day-of-week number. For each app it checks
 * today's window: if the window has started and now falls inside it, a broadcast is sent at once.
 * The alarm then goes to today's start, tomorrow's start, or next midnight when no window is
 * found. Passing stop builds the same PendingIntents but cancels them instead.
 */
package com.iflytek.pushclient.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.iflytek.pushclient.PushTimeSet;
import com.iflytek.pushclient.client.ClientItem;
import com.iflytek.pushclient.util.DateUtils;
import com.iflytek.pushclient.util.PushLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * 定时时段推送设置
 */
public class PushTimeAlarmManager {

	private static PushTimeAlarmManager instance;
	
	private Context context;

	
	private PushTimeAlarmManager(Context context){
		this.context = context;
	}
	
	/**
	 * Keeps the context from the first call for all later ones.
	 */
	public static PushTimeAlarmManager getInstance(Context context){
		if (instance == null) {
			instance = new PushTimeAlarmManager(context);
		}
		return instance;
	}
	
	
	public void configAllPushTimeAlarms(){
		applyPushTimeAlarms(null, false);
	}
	
	public void configPushTimeAlarm(String pkgName){
		applyPushTimeAlarms(pkgName, false);
	}
	
	public void applyPushTimeAlarms(String pkgName, boolean stop){
		
		ClientManager bindManager =  ClientManager.getInstance(context);
		
		Map<String, ClientItem> bindItems = bindManager.getClients();
		if (bindItems == null) {
			return;
		}
		
		Collection<ClientItem> clientItems = null;
		// An empty pkgName covers every bound client; otherwise only that package's entry is
		// processed.
		if (TextUtils.isEmpty(pkgName)) {
			clientItems = bindItems.values();
		} else {
			clientItems = new ArrayList<ClientItem>();
			clientItems.add(bindItems.get(pkgName));
		}
		
		Calendar calendar = Calendar.getInstance();
		int day = DateUtils.dayOfWeek(calendar);
		// Wraps the week, so day 6 gives 0 as tomorrow.
		int tomorrow = (day+1) %7;
		long currTime = DateUtils.millisOfDay(calendar);
		
		for (ClientItem item : clientItems) {
			Map<String, PushTimeSet> pushTimeSets = item.getPushTimeSets();
			if (pushTimeSets == null || pushTimeSets.size() == 0) {
				continue;
			}
			String appId = item.getAppId();
			String _pkgName = item.getPkgName();
		
			PushTimeSet timeSet = pushTimeSets.get("" + day);
			boolean nextDay = false;
			// Taken when there is no window today or today's start has passed. Equal times count
			// as not passed, so the alarm is set for that moment.
			if (timeSet == null || currTime > timeSet.getStartTimeLong()) {
				// 当天的开始时间已过：若当前仍在推送时段内，则立即执行
				if(timeSet != null && timeSet.isPushTime(currTime)){
					//立即执行
					if (!stop) {
						// Fired at once because the window is already open; the alarm set below is
						// for tomorrow's start.
						sendPushTimeNow(_pkgName, appId);
					}
				}
				timeSet = pushTimeSets.get("" + tomorrow);// 获取第二天的推送设置
				nextDay = true;
			}
			
			Calendar startCal = Calendar.getInstance();
			
			// When no window is found, the alarm is set for next midnight so the check repeats on
			// the new day.
			if (timeSet == null) {
				startCal.add(Calendar.DATE, 1);
				startCal.set(Calendar.HOUR_OF_DAY, 0);
				startCal.set(Calendar.MINUTE, 0);
				startCal.set(Calendar.SECOND, 0);
			} else {
				if (nextDay) {
					startCal.add(Calendar.DATE, 1);
				}
				// Only the time of day is copied from the parsed start; the date comes from
				// startCal.
				Date date = DateUtils.parseTime(timeSet.getStartTime());
				startCal.set(Calendar.HOUR_OF_DAY, date.getHours());
				startCal.set(Calendar.MINUTE, date.getMinutes());
				startCal.set(Calendar.SECOND, date.getSeconds());
			}
			
			long pushTimeAlarm = startCal.getTimeInMillis();
			setAlarm(_pkgName, appId, pushTimeAlarm, stop);
			PushLog.logWarn("PushTimeAlarmManager", "configPushTimeAlarm | appId = " + appId
					+ ", pkgName = " + _pkgName + ", pushTimeAlarm = " + pushTimeAlarm + ", cancel = " + stop);
		}
		
	}
	
	private void sendPushTimeNow(String pkgName, String appId) {
		Intent i = new Intent("com.iflytek.pushclient.action.METHOD");
		i.putExtra("method", "method_pushtime_alarm");
		i.putExtra("appId", appId);
		i.putExtra("pkgName", pkgName);
		// setPackage limits delivery to this app's own receivers, which get the same method name
		// as the alarm form.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}
	
	private void setAlarm(String pkgName, String appId, long time, boolean cancel) {
		Intent i = new Intent("com.iflytek.pushclient.action.METHOD");
		i.putExtra("method", "method_pushtime_alarm");
		i.putExtra("appId", appId);
		i.putExtra("pkgName", pkgName);
		// PendingIntents match on action and request code, not on extras, so appId.hashCode()
		// gives each app its own alarm. Scheduling again replaces that alarm, and cancel finds it.
		PendingIntent pi = PendingIntent.getBroadcast(context,
				appId.hashCode(), i, 0);
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		if (!cancel) {
			alarm.set(AlarmManager.RTC_WAKEUP, time, pi);
		} else {
			alarm.cancel(pi);
		}
	}
	
	
	
	public void cancelPushTimeAlarm(String pkgName){
		applyPushTimeAlarms(pkgName, true);
	}
}
