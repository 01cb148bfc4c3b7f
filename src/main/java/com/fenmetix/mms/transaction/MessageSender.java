package com.fenmetix.mms.transaction;

import com.fenmetix.mms.MmsException;

import java.util.Map;

/**
 * Sends a composed message to the recipients of its conversation.
 */
public interface MessageSender {
    boolean sendMessage(long token) throws MmsException;

    void setInviteMessage();

    void addFlurryParams(Map<String, String> flurryParams);
}
