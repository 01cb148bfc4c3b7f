/*
 * Resolves canonical-address ids from the mms-sms provider to Contact objects. fill loads
 * id-to-address pairs into mRcache; get turns an address into a Contact through ContactManager on
 * first use and keeps it in the inherited map. One shared instance is managed by init, getInstance
 * and destroy.
 */
package com.fenmetix.mms.data;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fenmetix.util.MapCache;

import java.util.Map;
import java.util.TreeMap;

public class RecipientManager extends MapCache<Long, com.fenmetix.zms.data.Contact>
{
	protected static RecipientManager sInstance;

	public static void init(final Context context)
	{
		sInstance = new RecipientManager(context);
	}

	public static RecipientManager getInstance()
	{
		return sInstance;
	}

	public static final Uri CONTENT_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
	protected final Map<Long, String> mRcache = new TreeMap<Long, String>();

	protected RecipientManager(final Context context)
	{
		super(context);
	}

	public com.fenmetix.zms.data.Contact get(final long recipientId)
	{
		// An empty address map triggers a load, and a miss on the id triggers one more reload.
		if (mRcache.size() == 0)
		{
			fill();
		}

		com.fenmetix.zms.data.Contact c = mValues.get(recipientId);
		String number = mRcache.get(recipientId);

		if (c == null)
		{
			if (number == null)
			{
				fill();
				number = mRcache.get(recipientId);
			}
			// A reload through fill also clears the resolved contacts, so after it each id is
			// looked up again.
			c = ContactManager.getInstance().get(number);
			mValues.put(recipientId, c);
		}

		return c;
	}

	public void fill()
	{
		mRcache.clear();
		mValues.clear();

		final Uri uri = CONTENT_ADDRESSES_URI;
		final Cursor cursor = query(uri, null, null, null, null);

		if (cursor != null)
		{
			try
			{
				if (cursor.moveToFirst())
				{
					final int columnId = cursor.getColumnIndexOrThrow("_id");
					final int columnAddress = cursor.getColumnIndexOrThrow("address");

					do
					{
						long recipientId = cursor.getLong(columnId);
						String address = cursor.getString(columnAddress);

						mRcache.put(recipientId, address);

					}
					while (cursor.moveToNext());
				}
			}
			finally
			{
				cursor.close();
			}
		}
	}

	public static void destroy()
	{
		if (sInstance != null)
		{
			sInstance.clearCache();
			sInstance = null;
		}
	}
}
