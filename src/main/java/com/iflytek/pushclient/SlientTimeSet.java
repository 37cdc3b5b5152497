/*
 * Describes one daily quiet period as start and end time strings, converted to milliseconds by
 * DateUtils at each check. The no-argument check feeds the current time of day into the
 * millisecond overload. That overload treats a start later than the end as a period that crosses
 * midnight. The JSON form uses the keys startTime and endTime.
 */
package com.iflytek.pushclient;

import com.iflytek.pushclient.util.DateUtils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class SlientTimeSet {

	private String startTime;
	private String endTime;
	
	public SlientTimeSet(String startTime, String endTime){
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public String getStartTime(){
		return startTime;
	}
	
	public long getStartTimeLong(){
		return DateUtils.timeStringToMillis(startTime);
	}
	
	public void setStartTime(String startTime){
		this.startTime = startTime;
	}
	
	public String getEndTime(){
		return endTime;
	}
	
	public long getEndTimeLong(){
		return DateUtils.timeStringToMillis(endTime);
	}
	
	public void setEndTime(String endTime){
		this.endTime = endTime;
	}
	
	/**
	 * 判断实例是否合法
	 */
	public boolean isValid(){
		return DateUtils.isValidTime(startTime) && 
				DateUtils.isValidTime(endTime);
	}

	public boolean isSlientTime(String time){
		long startMillis = DateUtils.timeStringToMillis(startTime);
		long endMillis = DateUtils.timeStringToMillis(endTime);
		long timeMillis = DateUtils.timeStringToMillis(time);
		
		// Inclusive at both ends.
		if(startMillis <= timeMillis && timeMillis <= endMillis){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isSlientTime(long timeMillis){
		long startMillis = DateUtils.timeStringToMillis(startTime);
		long endMillis = DateUtils.timeStringToMillis(endTime);
		// When the start is after the end, the period wraps. For example, with start 80000000 and
		// end 20000000, a time of 1000000 matches by being at or below the end. A time of 90000000
		// matches by being at or above the start, and 50000000 does not match.
		if(startMillis > endMillis){
			return timeMillis >= startMillis || timeMillis <= endMillis;
		}
		
		if(startMillis <= timeMillis && timeMillis <= endMillis){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isSlientTime(){
		// Calendar.getInstance uses the default time zone, so the current time of day follows it.
		return isSlientTime(DateUtils.millisOfDay(Calendar.getInstance()));
	}

	/**
	 * @param jsonObject SlientTimeSet的属性表示
	 * @return 解析json串后的SlientTimeSet
	 */
	public static SlientTimeSet fromJson(JSONObject jsonObject){
		SlientTimeSet slientTimeSet = null;
		// Only startTime is checked up front. A missing endTime throws a JSONException, which is
		// caught, so the method returns null.
		if(jsonObject != null && jsonObject.has("startTime")){
			try {
				
				String startTime = jsonObject.getString("startTime");
				String endTime = jsonObject.getString("endTime");
				slientTimeSet = new SlientTimeSet(startTime, endTime);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return slientTimeSet;
	}

	/**
	 * @return 输出SlientTimeSet当前属性表示的json实例
	 */
	public JSONObject toJson(){
		JSONObject object = new JSONObject();
		try {
			object.putOpt("startTime", startTime);
			object.putOpt("endTime", endTime);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
