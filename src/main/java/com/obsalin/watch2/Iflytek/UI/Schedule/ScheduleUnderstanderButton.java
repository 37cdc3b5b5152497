/*
 * Turns a press-and-hold into a schedule entry through iFlytek speech understanding. Pressing down
 * checks the record permission, configures and starts a speech session, and shows a dialog whose
 * icon follows the input volume. Releasing stops the session and starts a frame animation while
 * the result is awaited. A speech result that is not a complete schedule answer is re-sent as text
 * to the text understander, whose result gets no further fallback. Outcomes reach the listener set
 * through setScheduleUnderstandListener as failure, not understood, permission denied, or a parsed
 * ScheduleInfo.
 */
package com.obsalin.watch2.Iflytek.UI.Schedule;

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
import com.obsalin.watch2.Iflytek.Framework.config.AppPathConfig;
import com.obsalin.watch2.Iflytek.Model.Schedule.ScheduleInfo;
import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;

import java.text.ParseException;
import java.util.Date;

/**
 * 自定义语音语义识别Button，识别结果将通知使用者
 */

public class ScheduleUnderstanderButton extends Button {
    /**
     * Holds the text of R.string.remind_me; understandText puts it in front of any text that does
     * not already contain it.
     */
    private String remindPrefix;
    /**
     * Both understanders are created once in initRecognizers and destroyed in
     * onDetachedFromWindow; they stay null in the layout editor, where initialization returns
     * early.
     */
    private SpeechUnderstander speechUnderstander;
    private TextUnderstander textUnderstander;

    /**
     * Dialog shown while listening and understanding; dismissing it by any path stops
     * voiceAnimator through its dismiss listener.
     */
    private Dialog recognizeDialog;
    private TextView titleView;
    private TextView contentView;
    private ImageView volumeIcon;

    /**
     * All three constructors call initRecognizers, so a button built in code and one inflated from
     * layout XML are set up the same way.
     */
    public ScheduleUnderstanderButton(Context context) {
        super(context);
        initRecognizers(context);
    }

    public ScheduleUnderstanderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRecognizers(context);
    }

    public ScheduleUnderstanderButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initRecognizers(context);
    }

    /**
     * 配置语音识别器
     */
    private void initRecognizers(Context context) {
        // In the layout editor preview, setup stops here, leaving every recognizer, dialog and
        // view field null.
        if (isInEditMode()) {
            return;
        }
        // Kept for the RECORD_AUDIO check in hasRecordPermission.
        this.context = context;

        // 实例语音和文本语义理解对象
        speechUnderstander = SpeechUnderstander.createUnderstander(context, initListener);
        // Both understanders share initListener, so an initialization failure of either one
        // reports onRecognizeFailed.
        textUnderstander = TextUnderstander.createTextUnderstander(context, initListener);
        // 配置识别Dialog
        recognizeDialog = new Dialog(context, R.style.custom_dialog_loading);
        recognizeDialog.setContentView(R.layout.schedule_recognize_dialog);
        // Not cancelable, so the dialog closes only through the dismiss calls in the notify
        // methods, createSchedule and onDetachedFromWindow.
        recognizeDialog.setCancelable(false);
        recognizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // voiceAnimator is null before the first press and after a session failed to
                // start.
                if (voiceAnimator != null) {
                    voiceAnimator.stop();
                }
            }
        });

        // The views are looked up once; the touch handler and the volume callback update them
        // later.
        volumeIcon = (ImageView) recognizeDialog.findViewById(R.id.iv_recognize);
        titleView = (TextView) recognizeDialog.findViewById(R.id.tv_dialog_title);
        contentView = (TextView) recognizeDialog.findViewById(R.id.tv_dialog_content);

        remindPrefix = context.getString(R.string.remind_me);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN and ACTION_UP are handled; moves and ACTION_CANCEL fall through, but
        // the method still returns true, so the gesture stays with this button.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (hasRecordPermission()) {
                    // 按住时开始识别
                    configureSpeechParams();
                    // A press while a session is still running only stops that session. The dialog
                    // is reset and shown unless a new session fails to start.
                    if (speechUnderstander.isUnderstanding()) {
                        speechUnderstander.stopUnderstanding();
                    } else {
                        int ret = speechUnderstander.startUnderstanding(speechListener);
                        // A non-zero return means the session did not start: the failure is
                        // reported, and voiceAnimator is cleared so the following ACTION_UP has no
                        // animation to start. The break then skips showing the dialog.
                        if (ret != 0) {
                            notifyRecognizeFailed();
                            voiceAnimator = null;
                            break;
                        }
                    }
                    titleView.setText(R.string.please_talk);
                    contentView.setText(R.string.accurate_time_and_content);
                    volumeIcon.setImageResource(R.drawable.speech_recognize_01);
                    // A new animator over the eleven volumeImages frames is built for each press;
                    // it is started on release, not here.
                    voiceAnimator = new FrameAnimator(volumeIcon, volumeImages, 100, null);
                    recognizeDialog.show();
                } else {
                    scheduleListener.onPermissionDenied();
                }
                break;
            case MotionEvent.ACTION_UP:
                // 抬起时停止识别
                titleView.setText(R.string.understanding);
                // After release, the title shows the understanding state and the hint is cleared;
                // the dialog stays up until a result or error dismisses it.
                contentView.setText("");
                if (voiceAnimator != null) {
                    voiceAnimator.start();
                }
                // Stopping, unlike cancel, ends recording but lets the session still report its
                // result to speechListener.
                speechUnderstander.stopUnderstanding();
                break;
        }
        // 消耗touch event
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Running sessions are cancelled before each understander is destroyed, and the dialog is
        // dismissed so it does not outlive the detached view.
        if (speechUnderstander.isUnderstanding()) {
            speechUnderstander.cancel();
        }
        speechUnderstander.destroy();
        if (textUnderstander.isUnderstanding()) {
            textUnderstander.cancel();
        }
        textUnderstander.destroy();
        if (recognizeDialog.isShowing()) {
            recognizeDialog.dismiss();
        }
        super.onDetachedFromWindow();
    }

    /**
     * 配置语音识别器参数
     */
    private void configureSpeechParams() {
        //设置参数
        speechUnderstander.setParameter("language", "zh_cn");
        // These parameters are reapplied on every press, just before startUnderstanding.
        speechUnderstander.setParameter("accent", "mandarin");
        // 前端点
        speechUnderstander.setParameter("vad_bos", "15000");
        // 后端点
        speechUnderstander.setParameter("vad_eos", "30000");
        // 标点符号
        speechUnderstander.setParameter("asr_ptt", "1");
        // 设置音频保存格式和路径
        speechUnderstander.setParameter("audio_format", "wav");
        // The path is fixed, so every session's recording targets the same SpeechCache.wav under
        // AppPathConfig.ROOT_DIR.
        speechUnderstander.setParameter("asr_audio_path", AppPathConfig.ROOT_DIR + "/" + "SpeechCache.wav");
    }

    /**
     * Second pass for speech results that lack a usable schedule answer. Null text does nothing.
     * If a text session is still running, this call only cancels it; the given text is dropped and
     * no listener callback follows.
     */
    private void understandText(String text) {
        if (text != null) {
            if (textUnderstander.isUnderstanding()) {
                textUnderstander.cancel();
            } else {
                if (!text.contains(remindPrefix)) {
                    // For example, heard text X that does not contain the prefix P is sent as PX;
                    // text that already contains P anywhere is sent unchanged.
                    text = remindPrefix.concat(text);
                }
                int ret = textUnderstander.understandText(text, textListener);
                // A non-zero return reports failure; otherwise the result arrives in textListener.
                if (ret != 0) {
                    notifyRecognizeFailed();
                }
            }
        }
    }

    /**
     * Any non-zero init code from either understander is reported as a recognition failure, which
     * also closes the dialog if it is showing.
     */
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                notifyRecognizeFailed();
            }
        }
    };

    /**
     * Handles the text pass. It walks the same chain as speechListener.onResult: non-empty JSON, a
     * text field, service equal to schedule, semantic, slots, datetime, then date, time and
     * content. Here every missing link ends in notifyNotUnderstood instead of another pass, so
     * text understanding never loops.
     */
    private TextUnderstanderListener textListener = new TextUnderstanderListener() {
        @Override
        public void onResult(UnderstanderResult result) {
            if (result != null) {
                String resultString = result.getResultString();
                if (TextUtils.isEmpty(resultString)) {
                    notifyNotUnderstood();
                } else {
                    JSONObject object;
                    try {
                        // Any parse exception counts as not understood; the return keeps the
                        // unassigned object from being read.
                        object = JSON.parseObject(resultString);
                    } catch (Exception e) {
                        notifyNotUnderstood();
                        return;
                    }
                    String textString = object.getString("text");
                    if (textString == null) {
                        notifyNotUnderstood();
                    } else {
                        String serviceString = object.getString("service");
                        if (serviceString != null && serviceString.equals("schedule")) {
                            JSONObject semanticObject = object.getJSONObject("semantic");
                            JSONObject slotsObject;
                            if (semanticObject == null) {
                                notifyNotUnderstood();
                            } else if ((slotsObject = semanticObject.getJSONObject("slots")) == null) {
                                notifyNotUnderstood();
                            } else {
                                // 获取语义结果中的参数
                                JSONObject datetime = slotsObject.getJSONObject("datetime");
                                if (datetime == null) {
                                    notifyNotUnderstood();
                                } else {
                                    String date = datetime.getString("date");
                                    String time = datetime.getString("time");
                                    String content = slotsObject.getString("content");
                                    // A date of "0" or "0000-00-00" counts as no date; with a
                                    // missing time or content, this also rejects the result
                                    // instead of building a ScheduleInfo.
                                    if (date == null || date.equals("0") || date.equals("0000-00-00") || time == null || content == null) {
                                        notifyNotUnderstood();
                                    } else {
                                        createSchedule(date, time, content);
                                    }
                                }
                            }
                        } else {
                            notifyNotUnderstood();
                        }
                    }
                }
            } else {
                notifyNotUnderstood();
            }
        }

        @Override
        public void onError(SpeechError error) {
            notifyRecognizeFailed();
        }
    };

    private SpeechUnderstanderListener speechListener = new SpeechUnderstanderListener() {
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Volume maps to six icons in steps of five: 0 to 5 gives image 01. Volume 12 fails
            // the 5 and 10 checks and lands on image 03, and anything above 25 shows image 06.
            if (volume <= 5) {
                volumeIcon.setImageResource(R.drawable.speech_recognize_01);
            } else if (volume <= 10) {
                volumeIcon.setImageResource(R.drawable.speech_recognize_02);
            } else if (volume <= 15) {
                volumeIcon.setImageResource(R.drawable.speech_recognize_03);
            } else if (volume <= 20) {
                volumeIcon.setImageResource(R.drawable.speech_recognize_04);
            } else if (volume <= 25) {
                volumeIcon.setImageResource(R.drawable.speech_recognize_05);
            } else {
                volumeIcon.setImageResource(R.drawable.speech_recognize_06);
            }
        }

        @Override
        public void onBeginOfSpeech() {

        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onResult(UnderstanderResult result) {
            // Empty, unparseable or text-less results end as not understood. A non-schedule
            // service, or a missing semantic, slots or datetime, re-sends the recognized text
            // through understandText. Only a datetime with an unusable date, time or content ends
            // in notifyNotUnderstood here.
            if (result != null) {
                String resultString = result.getResultString();
                if (TextUtils.isEmpty(resultString)) {
                    notifyNotUnderstood();
                } else {
                    JSONObject object;
                    try {
                        object = JSON.parseObject(resultString);
                    } catch (Exception e) {
                        notifyNotUnderstood();
                        return;
                    }
                    String textString = object.getString("text");
                    if (textString == null) {
                        notifyNotUnderstood();
                    } else {
                        String serviceString = object.getString("service");
                        if (serviceString != null && serviceString.equals("schedule")) {
                            JSONObject semanticObject = object.getJSONObject("semantic");
                            JSONObject slotsObject;
                            if (semanticObject == null) {
                                understandText(textString);
                            } else if ((slotsObject = semanticObject.getJSONObject("slots")) == null) {
                                understandText(textString);
                            } else {
                                // 获取语义结果中的参数
                                JSONObject datetime = slotsObject.getJSONObject("datetime");
                                if (datetime == null) {
                                    understandText(textString);
                                } else {
                                    String date = datetime.getString("date");
                                    String time = datetime.getString("time");
                                    String content = slotsObject.getString("content");
                                    if (date == null || date.equals("0") || date.equals("0000-00-00") || time == null || content == null) {
                                        notifyNotUnderstood();
                                    } else {
                                        createSchedule(date, time, content);
                                    }
                                }
                            }
                        } else {
                            understandText(textString);
                        }
                    }
                }
            } else {
                notifyNotUnderstood();
            }
        }

        @Override
        public void onError(SpeechError error) {
            int errorCode = error.getErrorCode();
            if (errorCode == 20006) {
                notifyPermissionDenied();
            } else {
                notifyRecognizeFailed();
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {

        }
    };

    /**
     * Each notify method first dismisses the dialog, which stops the animator through the dismiss
     * listener, then calls the listener only when one has been set.
     */
    private void notifyRecognizeFailed() {
        if (recognizeDialog.isShowing())
            recognizeDialog.dismiss();
        if (scheduleListener != null) {
            scheduleListener.onRecognizeFailed();
        }
    }

    private void notifyNotUnderstood() {
        if (recognizeDialog.isShowing())
            recognizeDialog.dismiss();
        if (scheduleListener != null) {
            scheduleListener.onNotUnderstood();
        }
    }

    private void notifyPermissionDenied() {
        if (recognizeDialog.isShowing())
            recognizeDialog.dismiss();
        if (scheduleListener != null) {
            scheduleListener.onPermissionDenied();
        }
    }

    /**
     * Joins date and time with a space, parses them with ScheduleInfo.SCHEDULE_SDF and stores
     * seconds: a parsed Date of 1,500,000,000,000 ms becomes 1,500,000,000. The id is set to 0,
     * and a string that does not parse reports not understood instead.
     */
    private void createSchedule(String date, String time, String content) {
        if (recognizeDialog.isShowing())
            recognizeDialog.dismiss();
        // If any value is null, the dialog still closes but no callback is made.
        if (content != null && date != null && time != null) {
            ScheduleInfo scheduleInfo = new ScheduleInfo();
            scheduleInfo.setId(0);
            scheduleInfo.setContent(content);
            String dateTimeStr = date + " " + time;

            try {
                Date dataTime = ScheduleInfo.SCHEDULE_SDF.parse(dateTimeStr);
                scheduleInfo.setTime(dataTime.getTime() / 1000);
            } catch (ParseException e) {
                notifyNotUnderstood();
                return;
            }

            if (scheduleListener != null) {
                scheduleListener.onScheduleUnderstood(scheduleInfo);
            }
        }
    }

    /**
     * Until a listener is set, the notify methods drop their outcomes.
     */
    public void setScheduleUnderstandListener(ScheduleListener listener) {
        scheduleListener = listener;
    }

    private boolean hasRecordPermission() {
        // Below Android 6.0 (API 23), permissions are granted at install, so only later versions
        // check RECORD_AUDIO at run time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Outcome callbacks; onScheduleUnderstood receives a ScheduleInfo with id 0, the content and
     * the time in seconds.
     */
    public interface ScheduleListener {
        void onRecognizeFailed();

        void onNotUnderstood();

        void onPermissionDenied();

        void onScheduleUnderstood(ScheduleInfo schedule);
    }

    private ScheduleListener scheduleListener;
    private Context context;
    /**
     * Rebuilt on each successful press and cleared when a session fails to start; started on
     * release and stopped when the dialog is dismissed.
     */
    private FrameAnimator voiceAnimator;
    /**
     * Eleven frames cycled by voiceAnimator while the result is awaited, separate from the six
     * volume images set by onVolumeChanged.
     */
    private int[] volumeImages = {R.drawable.voice_m_01, R.drawable.voice_m_02, R.drawable.voice_m_03, R.drawable.voice_m_04, R.drawable.voice_m_05, R.drawable.voice_m_06,
            R.drawable.voice_m_07, R.drawable.voice_m_08, R.drawable.voice_m_09, R.drawable.voice_m_10, R.drawable.voice_m_11};
}
