/*
 * Hold-to-talk voice button. A long press starts the VoiceRecorder and requests transient audio
 * focus. The recorder's start callback posts START_RECORD, which starts a 200 ms tick that counts
 * recordSeconds and refreshes the volume image. Sliding outside the cancel zone switches the mode,
 * so releasing the finger cancels instead of saving. On release or focus loss, a recording of at
 * least one second is stopped and reported through AudioFinishListener in the normal zone, or
 * cancelled in the cancel zone; a shorter one is cancelled with an error tip, and reaching
 * MAX_SECONDS stops and reports it. Every dialog change goes through updateDialog, and each ending
 * path finishes with resetRecordState.
 */
package com.obdalor.cn.UI.Chat;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;

import java.util.Timer;

public class ChatAudioRecordButton extends RelativeLayout {
    /**
     * Shared by every instance; the constructor inflates from it, and the layout must contain
     * chat_record_button_text because the constructor looks that view up.
     */
    private static int layoutResId = R.layout.chat_item_audio_recorder_button;

    // 状态枚举
    private int recordMode = 1;
    /**
     * recordMode holds one of these three values; it starts at NORMAL_MODE (1), and setRecordMode
     * only acts when the value actually changes.
     */
    private final int NORMAL_MODE = 1;
    private final int ONGOING_NORMAL_MODE = 2;
    private final int ONGOING_CANCEL_MODE = 3;
    /**
     * isHolding turns true only when START_RECORD is handled, while isRecording turns true in the
     * recorder's start callback, so for a short time isRecording can be true with isHolding false,
     * and a release then counts as a too-short recording.
     */
    private boolean isHolding = false;
    private boolean isRecording;

    //  Handler消息及提示框状态参数
    private final int RESET_STATE = 0x109;
    /**
     * These codes serve both as Handler message types and as updateDialog states, so each must
     * stay distinct from the others.
     */
    private final int START_RECORD = 0x110;
    private final int VOLUME_CHANGED = 0x111;
    private final int TIMER = 0x112;
    private final int RECORDING = 0x113;
    private final int ERROR = 0x114;
    private final int CANCEL = 0x115;
    private final int WARNING = 0x116;
    /**
     * Grows by 0.2 on each 200 ms tick while holding; it is compared with 1 to choose between
     * saving and failing, and with MAX_SECONDS to stop automatically after about 50 ticks.
     */
    private float recordSeconds = 0;
    private final int MAX_SECONDS = 10;

    private TextView statusText;
    private Dialog recordDialog = null;
    private ImageView dialogIcon;
    private ImageView volumeImage;
    private TextView dialogTipText;
    /**
     * Runs the repeating 200 ms record tick; the handler field below carries the state messages.
     */
    private Handler mainHandler = new Handler();
    private Timer timer;
    private Context context;

    private RecordModeListener recordModeListener;
    private AudioManager audioManager;
    private AudioFinishListener audioFinishListener;
    private VoiceRecorder recorder;
    /**
     * 音频焦点监听器
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Any kind of focus loss ends the recording the way a finger release would, saving or
            // cancelling according to the mode held at that moment.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS:
                    // When recording has not started, this resets first; because that clears
                    // isHolding and recordSeconds, the too-short branch below then runs as well.
                    if (!isRecording) { // isRecording为false：还未开始录音的状态
                        resetRecordState();
                    }

                    if (isHolding && (recordSeconds >= 1)) { // 满1.0s, 正常录音结束
                        if (recordMode == ONGOING_NORMAL_MODE) { // 手指处于正常录音区域, 保存录音
                            updateDialog(TIMER);
                            // 自动停止录音并生成录音文件
                            recorder.stop();
                            if (audioFinishListener != null) {
                                audioFinishListener.onRecordFinished(recordSeconds, recorder.getFileName());
                            }
                        } else {    // 手指处于取消录音区域, 取消录音
                            // 自动取消录音并删除录音文件
                            updateDialog(TIMER);
                            recorder.cancel();
                        }
                    } else { // 未满1.0s, 录音失败
                        // 自动取消录音并删除录音文件, 并于1秒后关闭录音脉冲提示框
                        updateDialog(ERROR);
                        recorder.cancel();
                        handler.sendEmptyMessageDelayed(TIMER, 1000);
                    }
                    // Gives up audio focus and restores the NORMAL_MODE text on every focus-loss
                    // path.
                    resetRecordState();
                    break;
            }
        }
    };

    /**
     * Messages are handled on the looper of the thread that constructed the view, so changes
     * requested from recorder callbacks and from the tick reach the dialog and views there.
     */
    Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Posted when MAX_SECONDS is reached: shows the too-long warning and clears state;
                // clearing isHolding is what stops the tick at its next run.
                case RESET_STATE:
                    updateDialog(WARNING);
                    resetRecordState();
                    break;
                case START_RECORD:
                    // Does nothing if a reset has already cleared isRecording before this message
                    // is handled, for example when the finger lifts right after the recorder
                    // starts.
                    if (isRecording) {
                        updateDialog(RECORDING);
                        isHolding = true; // 记录按钮正在被按下
                        // Each run adds 0.2 s, asks for a volume refresh and schedules itself
                        // again 200 ms later; it stops rescheduling once isHolding is false.
                        Runnable recordTimerTask = new Runnable() {
                            @Override
                            public void run() {
                                if (isHolding) {
                                    recordSeconds += 0.2f;
                                    // At the limit the recording is stopped and reported.
                                    // RESET_STATE is queued at once, ahead of the next 200 ms run,
                                    // so that run finds isHolding false and the loop ends. TIMER
                                    // closes the warning one second later.
                                    if (recordSeconds >= MAX_SECONDS) {
                                        recorder.stop();
                                        handler.sendEmptyMessage(RESET_STATE);
                                        handler.sendEmptyMessageDelayed(TIMER, 1000);

                                        if (audioFinishListener != null) {
                                            audioFinishListener.onRecordFinished(recordSeconds, recorder.getFileName());
                                        }
                                    }
                                    handler.sendEmptyMessage(VOLUME_CHANGED);
                                    mainHandler.postDelayed(this, 200);
                                }
                            }
                        };
                        mainHandler.postDelayed(recordTimerTask, 200);
                    }
                    break;
                case VOLUME_CHANGED:
                    updateDialog(VOLUME_CHANGED);
                    break;
                case TIMER:
                    updateDialog(TIMER);
                    break;
                default:
                    break;
            }
            return true;
        }
    };
    // 处理录音状态消息的handler
    private Handler handler = new Handler(handlerCallback);

    /**
     * Only buttons constructed after this call use the new layout.
     */
    public static void setLayoutResourcesId(int layoutId) {
        layoutResId = layoutId;
    }


    public ChatAudioRecordButton(Context context) {
        this(context, null);
    }

    public ChatAudioRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // In the layout editor preview audioManager is left null.
        if (!isInEditMode()) {
            audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        }
        LayoutInflater.from(context).inflate(layoutResId, this, true);
        statusText = (TextView) findViewById(R.id.chat_record_button_text);

        recorder = VoiceRecorder.getInstance(StoragePaths.tempDir);
        // Recording state advances only through this listener: onRecordStart sets isRecording and
        // posts START_RECORD to the handler instead of changing views directly.
        recorder.setListener(new VoiceRecorder.RecordListener() {
            @Override
            public void onRecordStart() {
                isRecording = true;
                handler.sendEmptyMessage(START_RECORD);
            }

            @Override
            public void onRecordError() {
                audioFinishListener.onRecordStart();
            }
        });

        // Recording begins only on a long press; a plain ACTION_DOWN just switches the mode and
        // the button text.
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                recorder.start(); // 开始录音
                // Transient focus on the music stream is requested so that a later loss triggers
                // audioFocusListener, which ends the recording.
                audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                return false;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * onRecordFinished receives the counted seconds (roughly a multiple of the 0.2 s tick, at
     * least 1) and the recorder's file name; onRecordStop is called when ACTION_DOWN finds no
     * record permission.
     */
    public interface AudioFinishListener {
        void onRecordStart();

        void onRecordFinished(float recordTime, String uri);

        void onRecordStop();
    }

    public interface RecordModeListener {
        void onModeChanged(boolean isVoiceMode);
    }

    public void setAudioFinishRecorderListener(AudioFinishListener listener) {
        audioFinishListener = listener;
    }

    /**
     * Overloads View.setOnFocusChangeListener by parameter type; it stores the listener that
     * ACTION_DOWN calls with true when recording is permitted.
     */
    public void setOnFocusChangeListener(RecordModeListener listener) {
        recordModeListener = listener;
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // getAction keeps the pointer-index bits, so a second finger's down or up matches no case
        // and falls to default, which cancels the recording.
        int action = event.getAction();
        // 触屏模式下，根据手指在屏幕上的行为记录录音状态
        switch (action) {
            case MotionEvent.ACTION_DOWN: // 手指按下
                // recordModeListener and audioFinishListener must be set before the first touch,
                // because both are called here.
                if (checkRecordPermission()) {
                    recordModeListener.onModeChanged(true); // 录音功能可用时切换为语音模式
                    setRecordMode(ONGOING_NORMAL_MODE);
                } else {
                    // 否则，录音功能不可用
                    audioFinishListener.onRecordStop();
                }
                break;
            case MotionEvent.ACTION_MOVE: // 手指处于移动/滑动状态
                // Sliding changes the mode only after recording is under way.
                if (isHolding) {
                    if (isCancelZone(event.getX(), event.getY())) { // 取消拓展区的判断
                        setRecordMode(ONGOING_CANCEL_MODE);
                    } else {
                        setRecordMode(ONGOING_NORMAL_MODE);
                    }
                }
                break;
            case MotionEvent.ACTION_UP: // 手指抬起或松开
            case MotionEvent.ACTION_CANCEL: // 事件不再接受触摸
                // 如果当前未开始录音，就松开了手指，则释放录音资源
                if (!isRecording) {
                    resetRecordState();
                    break;
                }

                // 开始录音时，录音时长低于1s, 此时松开手指，录音失败，取消录音传文件
                if (!isHolding || (recordSeconds < 1)) {
                    updateDialog(ERROR);
                    //自动取消录音并删除录音文件，并于1秒后关闭录音脉冲提示框
                    recorder.cancel();
                    handler.sendEmptyMessageDelayed(TIMER, 1000);
                } else {
                    if (recordMode == ONGOING_NORMAL_MODE) { // 录音过程中，松开手指，保存录音文件
                        updateDialog(TIMER);
                        // 自动停止录音并生成录音文件
                        recorder.stop();
                        if (audioFinishListener != null) {
                            audioFinishListener.onRecordFinished(recordSeconds, recorder.getFileName());
                        }
                    } else {    // 录音过程中，手指处于取消录音区域，取消录音，删除录音文件
                        updateDialog(TIMER);
                        // 自动取消录音并删除录音文件
                        recorder.cancel();
                    }
                }
                resetRecordState();
                break;
            default:
                // Any other action, such as a second finger touching down, cancels the recording
                // and resets.
                updateDialog(TIMER);
                recorder.cancel();
                resetRecordState();
                break;
        }

        // Handing the event to View keeps its built-in long-press detection working, and that
        // detection is what fires onLongClick and starts recording.
        return super.onTouchEvent(event);
    }

    /**
     * Shared final step: clearing isHolding stops the tick, recordSeconds returns to 0, the text
     * goes back to NORMAL_MODE and audio focus is released.
     */
    private void resetRecordState() {
        isHolding = false;
        recordSeconds = 0;
        if (timer != null) {
            timer.cancel();
        }
        isRecording = false;
        setRecordMode(NORMAL_MODE);
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    /**
     * 方法描述 判断手指是否处于取消事件的拓展区间
     */
    private boolean isCancelZone(float x, float y) { // 获取对象宽度和高度
        // Touch coordinates are relative to the view: anything left or right of it, or more than
        // 38 px above or below it, cancels. Example: on a 100 px tall button, y = -40 cancels and
        // y = 130 does not.
        return x < 0 || x > getWidth() || y < -38 || y > getHeight() + 38;
    }

    /**
     * 设置显示内容
     */
    private void setRecordMode(int mode) {
        // Unchanged modes are skipped, so repeated ACTION_MOVE events inside the same zone do not
        // show the dialog again.
        if (recordMode != mode) {
            recordMode = mode;
            switch (recordMode) {
                case NORMAL_MODE:
                    statusText.setText(R.string.chat_record_audio);
                    break;
                case ONGOING_NORMAL_MODE:
                    statusText.setText(R.string.chat_button_push_to_talk);

                    // On ACTION_DOWN isHolding is still false, so only the text changes; sliding
                    // back from the cancel zone while holding restores the recording dialog.
                    if (isHolding) {
                        updateDialog(RECORDING);
                    }
                    break;
                case ONGOING_CANCEL_MODE:
                    statusText.setText(R.string.chat_release_cancel);
                    updateDialog(CANCEL);
                    break;
            }
        }
    }

    /**
     * 方法描述 设置手指触屏动作监听中的行为反馈
     */
    private void updateDialog(int state) {
        // Built on first use and reused after that; it cannot be cancelled by the user, so within
        // this class only the TIMER state closes it.
        if (recordDialog == null) {
            recordDialog = new Dialog(context, R.style.RecordButtonDialogTheme);
            recordDialog.setContentView(R.layout.chat_dialog_record);
            recordDialog.setCancelable(false);

            dialogIcon = (ImageView) recordDialog.findViewById(R.id.record_audio_dialog_icon);
            volumeImage = (ImageView) recordDialog.findViewById(R.id.record_audio_dialog_volume);
            dialogTipText = (TextView) recordDialog.findViewById(R.id.record_audio_dialog_text);
        }

        switch (state) {
            case RECORDING:
                dialogIcon.setVisibility(View.VISIBLE);
                volumeImage.setVisibility(View.VISIBLE);
                dialogTipText.setVisibility(View.VISIBLE);
                dialogIcon.setImageResource(R.drawable.chat_icon_voice);
                dialogTipText.setTextColor(context.getResources().getColor(R.color.gray_black));
                dialogTipText.setText(R.string.chat_move_to_cancel);
                recordDialog.show();
                break;
            case CANCEL:
                dialogIcon.setVisibility(View.VISIBLE);
                volumeImage.setVisibility(View.GONE);
                dialogTipText.setVisibility(View.VISIBLE);
                dialogIcon.setImageResource(R.drawable.chat_icon_voice_cancel);
                dialogTipText.setTextColor(context.getResources().getColor(R.color.gray_dark));
                dialogTipText.setText(R.string.chat_release_cancel);
                recordDialog.show();
                break;
            case WARNING:
                dialogIcon.setVisibility(View.VISIBLE);
                volumeImage.setVisibility(View.GONE);
                dialogTipText.setVisibility(View.VISIBLE);
                dialogIcon.setImageResource(R.drawable.chat_icon_warning);
                dialogTipText.setTextColor(context.getResources().getColor(R.color.gray_black));
                dialogTipText.setText(R.string.chat_recording_long);
                recordDialog.show();
                break;
            case ERROR:
                dialogIcon.setVisibility(View.VISIBLE);
                volumeImage.setVisibility(View.GONE);
                dialogTipText.setVisibility(View.VISIBLE);
                dialogIcon.setImageResource(R.drawable.chat_icon_warning);
                dialogTipText.setTextColor(context.getResources().getColor(R.color.gray_black));
                dialogTipText.setText(R.string.chat_recording_short);
                recordDialog.show();
                break;
            case TIMER:
                recordDialog.dismiss();
                break;
            case VOLUME_CHANGED:
                // Volume frames show only while holding, so a refresh that was queued before a
                // reset does not reopen the dialog. The level picks a drawable by name: level 3
                // resolves to chat_voice_3.
                if (isHolding) {
                    int level = recorder.getVolumeLevel(7);
                    int resId = context.getResources().getIdentifier("chat_voice_" + level, "drawable", context.getPackageName());
                    volumeImage.setImageResource(resId);
                    recordDialog.show();
                }
                break;
        }
    }

    private boolean checkRecordPermission() {
        // Below API 23 permissions are granted at install, so no runtime check is made.
        return Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

}
