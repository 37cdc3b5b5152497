/*
 * Static, process-wide store of group items, of members per group id, and of fetch timestamps both
 * overall and per group; clear resets all of it, including the overall timestamp, to empty or
 * zero.
 */
package com.cydetra.juphoonvideolib.JCWrapper.cache;

import com.juphoon.cloud.JCGroupItem;
import com.juphoon.cloud.JCGroupMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupCache {
    public static final List<JCGroupItem> groups = new ArrayList<>();

    public static final Map<String, List<JCGroupMember>> groupMembers = new HashMap<>();

    public static long timestamp;//获取时间戳

    public static final Map<String, Long> timestamps = new HashMap<>();//groupid:timestamp

    /**
     * Returns 0 for a group id with no stored timestamp; putTimestamp only stores boxed primitive
     * longs, so the unboxing on a hit cannot meet a null.
     */
    public static long getTimestamp(String groupId) {
        if(timestamps.containsKey(groupId)){
            return timestamps.get(groupId);
        }
        return 0;
    }

    public static void putTimestamp(String groupId,long timestamp) {
        timestamps.put(groupId,timestamp);
    }

    public static void clear() {
        groups.clear();
        groupMembers.clear();
        timestamps.clear();
        timestamp = 0;
    }
}
