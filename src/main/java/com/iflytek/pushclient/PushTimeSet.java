/*
 * Holds one push window as a weekday number plus start and end time strings. The strings are
 * converted to milliseconds through DateUtils whenever a comparison or a long getter needs them.
 * The window round-trips through a JSONObject with the keys day, startTime and endTime.
 */
package com.iflytek.pushclient;

import com.iflytek.pushclient.util.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PushTimeSet {

	private int day;
	private String startTime;
	private String endTime;
	
	public PushTimeSet(int day, String startTime, String endTime){
		this.day = day;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	public int getDay(){
		return day;
	}
	
	public void setDay(int day){
		this.day = day;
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
		// Days 0 to 6 are accepted, and both times must pass DateUtils.isValidTime, so a null or
		// malformed time invalidates the window.
		return day >= 0 && day <= 6 && 
				DateUtils.isValidTime(startTime) && 
				DateUtils.isValidTime(endTime);
	}

	public boolean isPushTime(String time){
		long startMillis = DateUtils.timeStringToMillis(startTime);
		long endMillis = DateUtils.timeStringToMillis(endTime);
		long timeMillis = DateUtils.timeStringToMillis(time);
		
		// Both ends are inclusive, so a time equal to the start or end value is inside the window.
		if(startMillis <= timeMillis && timeMillis <= endMillis){
			return true;
		}else{
			return false;
		}
	}
	
	public boolean isPushTime(long timeMillis){
		long startMillis = DateUtils.timeStringToMillis(startTime);
		long endMillis = DateUtils.timeStringToMillis(endTime);
		
		if(startMillis <= timeMillis && timeMillis <= endMillis){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * @param jsonObject PushTimeSet的属性表示
	 * @return 解析json串后的PushTimeSet
	 */
	public static PushTimeSet fromJson(JSONObject jsonObject){
		PushTimeSet pushTimeSet = null;
		// Returns null when the object is null, lacks day, or lacks a valid startTime or endTime.
		// The JSONException is only printed.
		if(jsonObject != null && jsonObject.has("day")){
			try {
				
				int day = jsonObject.getInt("day");
				String startTime = jsonObject.getString("startTime");
				String endTime = jsonObject.getString("endTime");
				pushTimeSet = new PushTimeSet(day, startTime, endTime);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return pushTimeSet;
	}

	/**
	 * @return 输出PushTimeSet当前属性表示的json实例
	 */
	public JSONObject toJson(){
		JSONObject object = new JSONObject();
		try {
			// putOpt skips null values, so a null time leaves its key out, and fromJson then
			// returns null for that output.
			object.putOpt("day", day);
			object.putOpt("startTime", startTime);
			object.putOpt("endTime", endTime);
			return object;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
}
