/*
 * Enumerates the delivery states a message can be shown with.
 */
package com.fenmetix.mms.data;

public enum DeliveryStatus {
	NONE, INFO, FAILED, PENDING, RECEIVED
}
