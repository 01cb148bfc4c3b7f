/*
 * Reads stored MMS messages through the content resolver and moves them between boxes. load first
 * queries the message row for its type and header columns. It then builds the typed PDU from the
 * addr rows, filtered by address type, and, when asked, from the part rows; a non-text part's data
 * is streamed from the part's own URI. move rewrites the message-box column of one row and builds
 * the message's URI under the target box. Nothing is kept beyond the resolver, so each instance
 * stands alone.
 */
package com.fenmetix.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;

import com.fenmetix.mms.MmsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads MMS messages, with their addresses and parts, from the content://mms provider, and moves
 * them between its boxes.
 */
public class PduPersister {
    /**
     * Message-type codes as stored in the row's message-type column; load switches on them, and
     * any other code yields a plain GenericPdu.
     */
    private static final int MESSAGE_TYPE_SEND_REQ = 128;
    private static final int MESSAGE_TYPE_NOTIFICATION_IND = 130;
    private static final int MESSAGE_TYPE_RETRIEVE_CONF = 132;

    // Address types of the addr table.
    private static final int ADDRESS_BCC = 129;
    private static final int ADDRESS_FROM = 137;
    private static final int ADDRESS_TO = 151;

    /**
     * Column order matters because load reads by index: 0 type, 1 date, 2 content location, 3
     * size, 4 expiry.
     */
    private static final String[] PDU_PROJECTION = {
        Mms.MESSAGE_TYPE, Mms.DATE, Mms.CONTENT_LOCATION, Mms.MESSAGE_SIZE, Mms.EXPIRY
    };
    /**
     * Read by index in loadBody: 0 part id, 1 content type, 2 text.
     */
    private static final String[] PART_PROJECTION = { Mms.Part._ID, Mms.Part.CONTENT_TYPE, Mms.Part.TEXT };

    private final ContentResolver mResolver;

    private PduPersister(Context context) {
        mResolver = context.getContentResolver();
    }

    /**
     * Makes a new instance on every call; it holds only the resolver, so instances share nothing.
     */
    public static PduPersister getPduPersister(Context context) {
        return new PduPersister(context);
    }

    /**
     * Loads the message at uri as a SendReq (128), NotificationInd (130), RetrieveConf (132), or
     * a GenericPdu for any other type. The parts are read only when loadBody is set.
     */
    public GenericPdu load(Uri uri, boolean loadBody) throws MmsException {
        Cursor c = mResolver.query(uri, PDU_PROJECTION, null, null, null);
        // A null cursor means the provider could not be queried; an empty result is reported
        // separately below.
        if (c == null) {
            throw new MmsException("Cannot query " + uri);
        }
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("No message at " + uri);
            }
            String id = uri.getLastPathSegment();
            // The body is read once, before the switch; NotificationInd and GenericPdu take no
            // body and ignore it.
            PduBody body = loadBody ? loadBody(id) : null;
            switch (c.getInt(0)) {
                case MESSAGE_TYPE_SEND_REQ:
                    // To and Bcc are separate queries on the same addr table, one per address
                    // type.
                    return new SendReq(loadAddresses(id, ADDRESS_TO), loadAddresses(id, ADDRESS_BCC), body, c.getLong(1));
                case MESSAGE_TYPE_RETRIEVE_CONF:
                    return new RetrieveConf(loadFrom(id), loadAddresses(id, ADDRESS_TO), body, c.getLong(1));
                case MESSAGE_TYPE_NOTIFICATION_IND:
                    // A missing content location becomes an empty byte array rather than null.
                    String location = c.getString(2);
                    return new NotificationInd(loadFrom(id), location == null ? new byte[0] : location.getBytes(),
                            c.getLong(3), c.getLong(4));
                default:
                    return new GenericPdu();
            }
        } finally {
            // Closing in finally also covers the exceptions thrown above and every return from the
            // switch.
            c.close();
        }
    }

    private EncodedStringValue loadFrom(String id) {
        EncodedStringValue[] from = loadAddresses(id, ADDRESS_FROM);
        // Only the first stored sender is kept; with none, the sender is null.
        return from.length > 0 ? from[0] : null;
    }

    private EncodedStringValue[] loadAddresses(String id, int type) {
        // Selects the rows of the message's addr table with one address type, e.g. 151 for To.
        Cursor c = mResolver.query(Uri.parse("content://mms/" + id + "/addr"), new String[] { Mms.Addr.ADDRESS },
                Mms.Addr.TYPE + "=?", new String[] { String.valueOf(type) }, null);
        if (c == null) {
            return new EncodedStringValue[0];
        }
        try {
            // Sized from the row count so each row fills one slot; no rows gives an empty array,
            // never null.
            EncodedStringValue[] addresses = new EncodedStringValue[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                addresses[i] = new EncodedStringValue(c.getString(0));
            }
            return addresses;
        } finally {
            c.close();
        }
    }

    /**
     * A part with text (a text or SMIL part) comes from its text column, any other from its
     * stored data.
     */
    private PduBody loadBody(String id) throws MmsException {
        PduBody body = new PduBody();
        Cursor c = mResolver.query(Uri.parse("content://mms/" + id + "/part"), PART_PROJECTION, null, null, null);
        if (c == null) {
            // A part table that cannot be queried gives an empty body rather than an error.
            return body;
        }
        try {
            while (c.moveToNext()) {
                String text = c.getString(2);
                // Text parts are encoded as UTF-8 bytes; any other part is streamed from the part
                // URI built from its id.
                byte[] data = text != null ? text.getBytes(StandardCharsets.UTF_8)
                        : readPart(ContentUris.withAppendedId(Mms.Part.CONTENT_URI, c.getLong(0)));
                body.addPart(new PduPart(c.getString(1), data));
            }
        } finally {
            c.close();
        }
        return body;
    }

    private byte[] readPart(Uri partUri) throws MmsException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            InputStream in = mResolver.openInputStream(partUri);
            try {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns no more bytes.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // Wraps I/O failures so callers handle only MmsException.
            throw new MmsException(e);
        }
        return out.toByteArray();
    }

    /**
     * Moves the message to the box that the target names (content://mms/inbox, sent, drafts or
     * outbox) and returns its URI under that box.
     */
    public Uri move(Uri from, Uri to) throws MmsException {
        int box;
        // String.valueOf turns a target with no path segment into the text "null", which reaches
        // the default case instead of throwing from the switch.
        switch (String.valueOf(to.getLastPathSegment())) {
            case "inbox": box = Mms.MESSAGE_BOX_INBOX; break;
            case "sent": box = Mms.MESSAGE_BOX_SENT; break;
            case "drafts": box = Mms.MESSAGE_BOX_DRAFTS; break;
            case "outbox": box = Mms.MESSAGE_BOX_OUTBOX; break;
            default: throw new MmsException("Not a message box: " + to);
        }
        ContentValues values = new ContentValues(1);
        values.put(Mms.MESSAGE_BOX, box);
        // Exactly one row must change; zero means from named no message.
        if (mResolver.update(from, values, null, null) != 1) {
            throw new MmsException("No message at " + from);
        }
        return ContentUris.withAppendedId(to, ContentUris.parseId(from));
    }

    /**
     * Nothing is kept between loads, so there is nothing to flush.
     */
    public void flushContext(Context context) {
    }
}
