/*
 * Callback that receives one updated item of type T.
 */
package com.fenmetix.mms.data;

public interface UpdateListener<T>
{
	void onUpdate(T item);
}
