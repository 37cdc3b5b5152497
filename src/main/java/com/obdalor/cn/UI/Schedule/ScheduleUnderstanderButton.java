/*
 * Push-to-talk button that turns speech into a one-off ScheduleInfo and hands it to a
 * ResultListener. Pressing starts the speech understander and shows a recording dialog; releasing
 * stops it and starts the mic animation. The speech result is parsed as JSON. When it is not a
 * schedule with date, time and content, the recognized text goes through the text understander
 * with a prefix added; that result is checked the same way but has no further fallback. Every
 * outcome dismisses the dialog and reports to the listener as scheduled, failure, unrecognized or
 * permission denied.
 */
package com.obdalor.cn.UI.Schedule;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obdalor.cn.R;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechUnderstander;
import com.iflytek.cloud.SpeechUnderstanderListener;
import com.iflytek.cloud.TextUnderstander;
import com.iflytek.cloud.TextUnderstanderListener;
import com.iflytek.cloud.UnderstanderResult;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;

import java.text.ParseException;
import java.util.Date;

public class ScheduleUnderstanderButton extends Button {
	private Context context;

	private SpeechUnderstander speechUnderstander;
	private TextUnderstander textUnderstander;

	private Dialog dialog;
	private TextView titleText;
	private TextView hintText;
	private ImageView volumeImage;

	/**
	 * Frames passed to the FrameAnimator that runs after the button is released.
	 */
	private int[] volumeImageIds = { R.drawable.ic_mic_000,
			R.drawable.ic_mic_001, R.drawable.ic_mic_002,
			R.drawable.ic_mic_003, R.drawable.ic_mic_004,
			R.drawable.ic_mic_005, R.drawable.ic_mic_006,
			R.drawable.ic_mic_007, R.drawable.ic_mic_008,
			R.drawable.ic_mic_009, R.drawable.ic_mic_010 };

	/**
	 * Created on each successful press and started on release; set to null when starting fails, so
	 * a release does not animate an old instance.
	 */
	private FrameAnimator micAnimator;

	private String prefix;

	/**
	 * May be null; the notify methods and scheduleFromResult check it before calling.
	 */
	private ResultListener listener;

	public ScheduleUnderstanderButton(Context context) {
		super(context);
		init(context);
	}

	public ScheduleUnderstanderButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScheduleUnderstanderButton(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		// Layout editors render the view without the speech SDK, so setup stops here.
		if (isInEditMode()) {
			return;
		}

		this.context = context;

		speechUnderstander = SpeechUnderstander.createUnderstander(context,
				initListener);
		textUnderstander = TextUnderstander.createTextUnderstander(context,
				initListener);

		// Not cancelable, so it closes only through the notify paths, scheduleFromResult or
		// onDetachedFromWindow.
		dialog = new Dialog(context, R.style.DialogStyle);
		dialog.setContentView(R.layout.dialog_schedule_understander);
		dialog.setCancelable(false);
		// Every dismiss stops the animation, whatever path closed the dialog.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (micAnimator != null) {
					micAnimator.stop();
				}
			}
		});

		volumeImage = (ImageView) dialog
				.findViewById(R.id.id_dialog_schedule_understander_image);
		titleText = (TextView) dialog
				.findViewById(R.id.id_dialog_schedule_understander_title);
		hintText = (TextView) dialog
				.findViewById(R.id.id_dialog_schedule_understander_hint);
		prefix = context.getString(R.string.Iam);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (hasRecordPermission()) {
				// Parameters are applied again before each press, not once in init.
				configureRecognizer();
				// A press while a session is still running stops that session instead of starting
				// another; the dialog is still shown.
				if (speechUnderstander.isUnderstanding()) {
					speechUnderstander.stopUnderstanding();
				} else {
					int ret = speechUnderstander
							.startUnderstanding(speechListener);
					// A nonzero start code is reported as failure, and break skips showing the
					// dialog.
					if (ret != 0) {
						notifyFailure();
						micAnimator = null;
						break;
					}
				}
				titleText.setText(R.string.Recordinging);
				hintText.setText(R.string.ScheduleUnderstanderHint);
				volumeImage.setImageResource(R.drawable.ic_mic_volume_1);
				// Created but not started; during recording, onVolumeChanged sets the image
				// directly.
				micAnimator = new FrameAnimator(volumeImage, volumeImageIds, 100, null);
				dialog.show();
			} else {
				listener.onPermissionDenied();
			}
			break;

		case MotionEvent.ACTION_UP:
			titleText.setText(R.string.TryOnceAgain);
			hintText.setText("");
			if (micAnimator != null) {
				micAnimator.start();
			}
			speechUnderstander.stopUnderstanding();
			break;
		}
		// Returning true for every event keeps ACTION_DOWN consumed, so the button also receives
		// ACTION_UP.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancels any active session and destroys both understanders, and dismisses the dialog
		// before the view leaves its window.
		if (speechUnderstander.isUnderstanding()) {
			speechUnderstander.cancel();
		}
		speechUnderstander.destroy();
		if (textUnderstander.isUnderstanding()) {
			textUnderstander.cancel();
		}
		textUnderstander.destroy();
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Shared by both understanders; a nonzero init code is reported as failure.
	 */
	private InitListener initListener = new InitListener() {
		@Override
		public void onInit(int code) {
			if (code != 0) {
				notifyFailure();
			}
		}
	};

	/**
	 * Mandarin Chinese recognition; the audio is also written as wav to SpeechCache.wav under the
	 * external storage root.
	 */
	private void configureRecognizer() {
		speechUnderstander.setParameter("language", "zh_cn");
		speechUnderstander.setParameter("accent", "mandarin");
		speechUnderstander.setParameter("vad_bos", "15000");
		speechUnderstander.setParameter("vad_eos", "30000");
		speechUnderstander.setParameter("asr_ptt", "1");
		speechUnderstander.setParameter("audio_format", "wav");
		speechUnderstander.setParameter("asr_audio_path",
				StoragePaths.externalRoot + "/SpeechCache.wav");
	}

	/**
	 * Second stage for text re-sent by understandText; any missing or unusable field ends as
	 * unrecognized, with no further fallback.
	 */
	private TextUnderstanderListener textListener = new TextUnderstanderListener() {
		@Override
		public void onResult(UnderstanderResult result) {
			if (result == null) {
				notifyUnrecognized();
				return;
			}
			String resultStr = result.getResultString();
			if (TextUtils.isEmpty(resultStr)) {
				notifyUnrecognized();
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = JSON.parseObject(resultStr);
			} catch (Exception e) {
				notifyUnrecognized();
				return;
			}

			String question = jsonObject.getString("text");
			if (question == null) {
				notifyUnrecognized();
				return;
			} else {
				String service = jsonObject.getString("service");
				if (service == null || !service.equals("schedule")) {
					notifyUnrecognized();
					return;
				} else {
					JSONObject semanticObject = jsonObject
							.getJSONObject("semantic");
					if (semanticObject == null) {
						notifyUnrecognized();
						return;
					} else {
						JSONObject slotObject = semanticObject
								.getJSONObject("slots");
						if (slotObject == null) {
							notifyUnrecognized();
							return;
						} else {
							JSONObject datetimeObject = slotObject
									.getJSONObject("datetime");
							if (datetimeObject == null) {
								notifyUnrecognized();
								return;
							} else {
								String date = datetimeObject
										.getString("date");
								String time = datetimeObject
										.getString("time");
								String content = slotObject
										.getString("content");
								// A date of "0" or "0000-00-00" is treated the same as a missing
								// date.
								if (date == null || date.equals("0")
										|| date.equals("0000-00-00")
										|| time == null || content == null) {
									notifyUnrecognized();
									return;
								} else {
									scheduleFromResult(date, time, content);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
			notifyFailure();
		}
	};

	/**
	 * First stage for recorded speech; unlike textListener, a non-schedule service or missing
	 * semantic, slots or datetime retries the recognized text through understandText.
	 */
	private SpeechUnderstanderListener speechListener = new SpeechUnderstanderListener() {
		@Override
		public void onResult(UnderstanderResult result) {
			if (result == null) {
				notifyUnrecognized();
				return;
			}
			String resultStr = result.getResultString();
			if (TextUtils.isEmpty(resultStr)) {
				notifyUnrecognized();
				return;
			}
			JSONObject jsonObject = null;
			try {
				jsonObject = JSON.parseObject(resultStr);
			} catch (Exception e) {
				notifyUnrecognized();
				return;
			}

			String question = jsonObject.getString("text");
			if (question == null) {
				notifyUnrecognized();
				return;
			} else {
				String service = jsonObject.getString("service");
				if (service == null || !service.equals("schedule")) {
					understandText(question);
				} else {
					JSONObject semanticObject = jsonObject
							.getJSONObject("semantic");
					if (semanticObject == null) {
						understandText(question);
					} else {
						JSONObject slotObject = semanticObject
								.getJSONObject("slots");
						if (slotObject == null) {
							understandText(question);
						} else {
							JSONObject datetimeObject = slotObject
									.getJSONObject("datetime");
							if (datetimeObject == null) {
								understandText(question);
							} else {
								String date = datetimeObject
										.getString("date");
								String time = datetimeObject
										.getString("time");
								String content = slotObject
										.getString("content");
								if (date == null || date.equals("0")
										|| date.equals("0000-00-00")
										|| time == null || content == null) {
									notifyUnrecognized();
									return;
								} else {
									scheduleFromResult(date, time, content);
								}
							}
						}
					}
				}
			}
		}

		@Override
		public void onError(SpeechError error) {
			// Error code 20006 is reported as a permission denial; every other code as failure.
			if (error.getErrorCode() == 20006) {
				notifyPermissionDenied();
			} else {
				notifyFailure();
			}
		}

		@Override
		public void onVolumeChanged(int volume, byte[] data) {
			// Volume maps to six images in bands of five: 12 falls in 11..15 and shows
			// ic_mic_volume_3; anything above 25 shows ic_mic_volume_6.
			if (volume <= 5) {
				volumeImage.setImageResource(R.drawable.ic_mic_volume_1);
			} else if (volume <= 10) {
				volumeImage.setImageResource(R.drawable.ic_mic_volume_2);
			} else if (volume <= 15) {
				volumeImage.setImageResource(R.drawable.ic_mic_volume_3);
			} else if (volume <= 20) {
				volumeImage.setImageResource(R.drawable.ic_mic_volume_4);
			} else if (volume <= 25) {
				volumeImage.setImageResource(R.drawable.ic_mic_volume_5);
			} else {
				volumeImage.setImageResource(R.drawable.ic_mic_volume_6);
			}
		}

		@Override
		public void onBeginOfSpeech() {

		}

		@Override
		public void onEndOfSpeech() {
		}

		@Override
		public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
		}
	};

	/**
	 * A null query does nothing. If a text query is already running, it is cancelled and this
	 * query is dropped. Otherwise the prefix is added unless the query already contains it, so
	 * query q is sent as prefix + q, and a nonzero return is reported as failure.
	 */
	private void understandText(String query) {
		if (query != null) {
			if (textUnderstander.isUnderstanding()) {
				textUnderstander.cancel();
			} else {
				if (!query.contains(prefix)) {
					query = prefix.concat(query);
				}
				int ret = textUnderstander.understandText(query, textListener);
				if (ret != 0) {
					notifyFailure();
				}
			}
		}
	}

	/**
	 * Dismissing first also stops the animation through the dialog's dismiss listener.
	 */
	private void notifyFailure() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (listener != null) {
			listener.onFailure();
		}
	}

	private void notifyUnrecognized() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (listener != null) {
			listener.onUnrecognized();
		}
	}

	private void notifyPermissionDenied() {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (listener != null) {
			listener.onPermissionDenied();
		}
	}

	/**
	 * Builds a one-off entry (repeat 0) by joining date and time with a space and parsing the
	 * result with SCHEDULE_SDF; the time is stored in epoch seconds. A parse failure is reported
	 * as unrecognized instead of scheduled.
	 */
	private void scheduleFromResult(String date, String time, String content) {
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		if (content == null || date == null || time == null) {
			return;
		}
		ScheduleInfo scheduleInfo = new ScheduleInfo();
		scheduleInfo.setRepeat(0);
		scheduleInfo.setContent(content);
		date = date.concat(" ").concat(time);
		try {
			Date temp = ScheduleInfo.SCHEDULE_SDF.parse(date);
			scheduleInfo.setDateTime(temp.getTime() / 1000);
		} catch (ParseException e) {
			notifyUnrecognized();
			return;
		}
		if (listener != null) {
			listener.onScheduled(scheduleInfo);
		}
	}

	public void setScheduleUnderstandListener(
			ResultListener scheduleUnderstandListener) {
		this.listener = scheduleUnderstandListener;
	}

	private boolean hasRecordPermission() {
		// Before Android M, permissions are granted at install time, so no runtime check is
		// needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
				== PackageManager.PERMISSION_GRANTED);
	}

	public interface ResultListener {
		void onScheduled(ScheduleInfo scheduleInfo);

		void onFailure();

		void onUnrecognized();

		void onPermissionDenied();
	}
}
