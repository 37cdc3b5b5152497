package com.obdalor.cn.UI.Chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdalor.cn.AppTestSupport;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** A conversation sends text, voice, a camera picture and a video; the files reach the cloud whole. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class ChatConversationTest {

    /** Opens the user's own line to the watch as a tap on its row in the group tab does. */
    private static ChatActivity openPrivateChat() {
        AppTestSupport.login();
        LongTimeoutRequest groups = new LongTimeoutRequest();
        AppManager.getInstance().getChatModel().requestGroups(groups);
        AppTestSupport.waitFor(groups::isFinished);
        String id = null;
        for (GroupInfo g : AppManager.getInstance().getChatModel().getGroups()) {
            if (g.getType() == 2) id = g.getId();
        }
        return Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("INTENT_KEY_GROUP_ID", id)).setup().get();
    }

    private static StandInServer.Call sent(int type) {
        AppTestSupport.waitFor(() -> {
            StandInServer.Call c = AppTestSupport.server.lastCall("/wechat/sendmsg");
            return c != null && String.valueOf(type).equals(c.params.get("type"));
        });
        StandInServer.Call call = AppTestSupport.server.lastCall("/wechat/sendmsg");
        assertEquals(String.valueOf(type), call.params.get("type"));
        return call;
    }

    private static byte[] download(String fid) throws Exception {
        try (InputStream in = new URL(AppTestSupport.server.url() + "/rest/v1/file/" + fid).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void textVoicePictureAndVideoAreSent() throws Exception {
        ChatActivity chat = openPrivateChat();
        EditText input = chat.findViewById(2131296490);
        input.setText("Home at 5");
        chat.onClickInputTextSend(null);
        StandInServer.Call text = sent(2);
        assertEquals("Home at 5", text.params.get("content"));
        AppTestSupport.waitFor(() -> input.getText().length() == 0);
        assertEquals("", input.getText().toString());

        // voice: the record button hands a file of the upload folder to the screen's listener
        new File(StoragePaths.tempDirWithSlash).mkdirs();
        byte[] voice = "#!AMR\n voice frames".getBytes("UTF-8");
        Files.write(new File(StoragePaths.tempDirWithSlash + "v1.amr").toPath(), voice);
        ChatAudioRecordButton.AudioFinishListener recorded =
                ReflectionHelpers.getField(chat.findViewById(2131296449), "audioFinishListener");
        recorded.onRecordFinished(3.7f, "v1.amr");
        StandInServer.Call audio = sent(1);
        assertEquals("3", audio.params.get("duration"));
        assertArrayEquals(voice, download(audio.params.get("content")));

        // picture: the camera screen's result with the photo's path
        File photo = File.createTempFile("shot", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chat.onActivityResult(ChatResultCodes.RESULT_CAPTURE_BASE, ChatResultCodes.RESULT_CAPTURE_PHOTO,
                new Intent().putExtra("path", photo.getPath()));
        assertTrue(download(sent(3).params.get("content")).length > 0);

        // video: the camera screen's result with the recording's path
        File video = File.createTempFile("clip", ".mp4");
        byte[] clip = "ftypmp42 video".getBytes("UTF-8");
        Files.write(video.toPath(), clip);
        chat.onActivityResult(ChatResultCodes.RESULT_CAPTURE_BASE, ChatResultCodes.RESULT_CAPTURE_VIDEO,
                new Intent().putExtra("path", video.getPath()));
        assertArrayEquals(clip, download(sent(4).params.get("content")));
    }

    private static ChatMsgInfo fromTheWatch(String groupId, long msgId, int type, String content) {
        ChatMsgInfo msg = new ChatMsgInfo();
        msg.setGroupId(groupId);
        msg.setMsgId(msgId);
        msg.setSenderId("w1001");
        msg.setSenderName("Lily");
        msg.setType(type);
        msg.setContent(content);
        msg.setDuration(3);
        msg.setTime(String.valueOf(System.currentTimeMillis() / 1000));
        return msg;
    }

    @Test
    public void receivedMessagesAreAddedTogetherAndAVoiceFileTheCloudLacksShowsAsFailed() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity chat = openPrivateChat();
        String groupId = chat.getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        RecyclerView list = chat.findViewById(R.id.rv_chat_messages);
        AppTestSupport.waitForReplies();
        ChatMsgAdapter adapter = (ChatMsgAdapter) list.getAdapter();
        int before = adapter.getItemCount();
        List<int[]> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(new int[]{positionStart, itemCount});
            }
        });
        // two messages arrive together, the second a voice message whose file the cloud does not hold
        AppManager.getInstance().getSharedDataModel().saveReceivedChatMsgs(Arrays.asList(
                fromTheWatch(groupId, 900001, 2, "hello"), fromTheWatch(groupId, 900002, 1, "no-such-voice")));
        AppManager.getInstance().getChatModel().newMsgReceived.onNext(0);
        assertEquals(1, inserted.size());
        assertArrayEquals(new int[]{before, 2}, inserted.get(0));

        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        list.findViewHolderForAdapterPosition(before + 1).itemView.findViewById(R.id.item_id_content_length).performClick();
        AppTestSupport.waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 720, 1280);
            return list.findViewHolderForAdapterPosition(before + 1).itemView
                    .findViewById(R.id.item_id_voice_icon_right).getVisibility() == View.VISIBLE;
        });
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(before + 1).itemView
                .findViewById(R.id.item_id_voice_icon_right).getVisibility());
        // an emoji's file id stays one path segment of its address
        assertEquals("emoji#3", Uri.parse(adapter.resolveFileUrl("emoji#3", null)).getLastPathSegment());
    }

    @Test
    public void aBlankTextIsRefusedWithoutARequest() {
        ChatActivity chat = openPrivateChat();
        StandInServer.Call before = AppTestSupport.server.lastCall("/wechat/sendmsg");
        ((EditText) chat.findViewById(2131296490)).setText("   ");
        chat.onClickInputTextSend(null);
        AppTestSupport.idle();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, AppTestSupport.server.lastCall("/wechat/sendmsg"));
    }

    @Test
    public void aVoiceMessageOfTheConversationIsDrawn() throws Exception {
        ChatActivity chat = openPrivateChat();
        new File(StoragePaths.tempDirWithSlash).mkdirs();
        Files.write(new File(StoragePaths.tempDirWithSlash + "v2.amr").toPath(), "#!AMR\n voice".getBytes("UTF-8"));
        ChatAudioRecordButton.AudioFinishListener recorded =
                ReflectionHelpers.getField(chat.findViewById(2131296449), "audioFinishListener");
        recorded.onRecordFinished(5.2f, "v2.amr");
        sent(1);
        // opened again, the conversation fetches the voice message and draws its row
        ChatActivity again = Robolectric.buildActivity(ChatActivity.class, chat.getIntent()).setup().get();
        RecyclerView list = again.findViewById(R.id.rv_chat_messages);
        AppTestSupport.waitFor(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 720, 1280);
        View row = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_id_content_length).getVisibility());
        assertTrue(((TextView) row.findViewById(R.id.item_id_time)).getText().toString().startsWith("5"));
    }
}
