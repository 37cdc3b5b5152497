// Stand-in for the Juphoon JC SDK message channel item (type 0: to a user, else to a group).
package com.juphoon.cloud;

public class JCMessageChannelItem {
    private final int type;
    private final String userId;
    private final String groupId;
    private final String text;

    public JCMessageChannelItem(int type, String userId, String groupId, String text) {
        this.type = type;
        this.userId = userId;
        this.groupId = groupId;
        this.text = text;
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getText() {
        return text;
    }
}
