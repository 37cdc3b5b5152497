/*
 * Checks that a call requested from the group list is placed only once the watch answers on the JC
 * message channel with a callee. After the shared helpers log in and send the 1005 request, a
 * reply carrying just the token must leave CallManager idle. The test then waits for the watch's
 * full answer to place an outgoing call to w1001. That call's extra must repeat the token and the
 * group of the request.
 */
package com.obdalor.cn.UI.JCCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cydetra.juphoonvideolib.JCWrapper.CallManager;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCMessageChannel;
import com.obdalor.cn.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** A call asked for from the group list is placed once the watch answers on the JC message channel (its far side). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.AgreedApplication.class)
public class VideoCallWatchAnswerTest {

    @Test
    public void theWatchsAnswerPlacesTheCallToItWithTheToken() {
        AppTestSupport.login();
        VideoCallJobsTest.privateGroup();     // products, groups and the JC login, as the app has them

        // the home tile opens the call screen; the video button of the first group asks for the call
        VideoCallJobsTest.placeCall();
        StandInServer.Call request = AppTestSupport.server.lastCall("/wechat/sendmsg");
        String token = JSON.parseObject(request.params.get("content")).getString("token");
        assertEquals(1005, JSON.parseObject(request.params.get("content")).getIntValue("type"));
        // an answer naming no callee places no call
        JCMessageChannel.receiveMessage("w1001", "u1001", new JSONObject().fluentPut("token", token).toJSONString());
        AppTestSupport.idle();
        assertTrue(CallManager.isIdle());

        AppTestSupport.waitFor(() -> !CallManager.isIdle());
        JCCallItem call = CallManager.getCurrentCall();
        assertEquals("w1001", call.getUserId());     // be_call_user_id of the watch's answer
        assertEquals(JCCallItem.DIRECTION_OUT, call.getDirection());
        JSONObject extra = JSON.parseObject(call.getExtraParam());
        assertEquals(token, extra.getString("token"));
        assertEquals(request.params.get("groupid"), extra.getString("group_id"));
        // Exactly one call item shows the token-only reply added no call of its own.
        assertEquals(1, JCClientHolder.getInstance().call.getCallItems().size());
    }
}
