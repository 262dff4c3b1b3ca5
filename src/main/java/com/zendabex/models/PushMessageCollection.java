/*
 * Wraps a list of push messages, stored as given, with a getter and no setter.
 */
package com.zendabex.models;

import java.util.List;

public class PushMessageCollection {
    private List<PushMessage> pushMessages;

    public List<PushMessage> getPushMessages() {
        return pushMessages;
    }

    public PushMessageCollection(List<PushMessage> pushMessages) {
        this.pushMessages = pushMessages;
    }
}
