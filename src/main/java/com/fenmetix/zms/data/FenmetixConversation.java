/*
 * Conversation subclass that only passes its thread id to the parent constructor.
 */
package com.fenmetix.zms.data;

import com.fenmetix.mms.data.Conversation;

public class FenmetixConversation extends Conversation {
	
	public FenmetixConversation(long threadId) {
		super(threadId);
	}

}
