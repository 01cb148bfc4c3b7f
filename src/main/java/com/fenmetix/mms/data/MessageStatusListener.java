/*
 * Callbacks for send progress, pending-message limits, attachment errors and changes, and protocol
 * switches.
 */
package com.fenmetix.mms.data;

public interface MessageStatusListener
{
	void onMessageSent();

	void onMaxPendingMessagesReached();

	void onAttachmentError(int error);

	void onProtocolChanged(int mms);

	void onAttachmentChanged();

	void onPreMessageSent();
}
