// Stand-in for the Juphoon JC SDK push registration: keeps the push infos it is given.
package com.juphoon.cloud;

import java.util.ArrayList;
import java.util.List;

public class JCPush {
    private final List<String> pushInfos = new ArrayList<>();

    public static JCPush create(JCClient client) {
        return new JCPush();
    }

    public boolean addPushInfo(JCPushTemplate template) {
        return pushInfos.add(template.toString());
    }
}
