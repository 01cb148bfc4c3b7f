/*
 * Holds a server's update reply: a message text and an update status mapped from an integer code.
 */
package com.fenmetix.zms.communication;

public class UpdateResponse {
	public enum UPDATE_STATUS {
		UPDATED, NEED_UPDATE, FORCE_UPDATE
	};

	private String mResponseMessage;
	private UPDATE_STATUS mUpdateStatus;

	public String getResponseMessage() {
		return mResponseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.mResponseMessage = responseMessage;
	}

	public UPDATE_STATUS getUpdateStatus() {
		return mUpdateStatus;
	}

	/**
	 * Code 0 and any unknown code give UPDATED, and 1 gives NEED_UPDATE; no code maps to
	 * FORCE_UPDATE.
	 */
	public void setUpdateStatus(int status) {
		switch (status) {
		case 0:
			mUpdateStatus = UPDATE_STATUS.UPDATED;
			break;
		case 1:
			mUpdateStatus = UPDATE_STATUS.NEED_UPDATE;
			break;
		default:
			mUpdateStatus = UPDATE_STATUS.UPDATED;
			break;
		}
	}

}
