// Stand-in for the Juphoon JC SDK push template.
package com.juphoon.cloud;

import java.util.LinkedHashMap;
import java.util.Map;

public class JCPushTemplate {
    private final Map<String, String> fields = new LinkedHashMap<>();

    private void init(String... pairs) {
        fields.clear();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
    }

    public void initWithMiPush(String packageName, String regId) {
        init("type", "mipush", "package", packageName, "token", regId);
    }

    public void initWithHmsPush(String appId, String token) {
        init("type", "hms", "appId", appId, "token", token);
    }

    public void initWithCall(int serverType, String userId, String info, String sound) {
        init("type", "call", "server", String.valueOf(serverType), "user", userId, "info", info, "sound", sound);
    }

    public void initWithText(int serverType, String userId, String textType, String info, String sound) {
        init("type", "text", "server", String.valueOf(serverType), "user", userId, "textType", textType,
                "info", info, "sound", sound);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
