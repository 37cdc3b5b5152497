/*
 * Carries the result of an account user status query: a success flag and the returned account
 * items, tagged ACCOUNT_QUERY_USER_STATUS for its superclass.
 */
package com.cydetra.juphoonvideolib.JCWrapper.JCEvent;

import com.juphoon.cloud.JCAccountItem;

import java.util.List;

public class AccountUserStatusEvent extends JCEvent {
    public boolean success;
    public List<JCAccountItem> accountItems;

    public AccountUserStatusEvent(boolean success, List<JCAccountItem> accountItems) {
        super(EventType.ACCOUNT_QUERY_USER_STATUS);
        this.success = success;
        this.accountItems = accountItems;
    }
}
