/*
 * Plain data holder for one message, kept in public mutable fields: addressing and sender details,
 * protocol and status bytes, a list of content items, port and UUID halves, and a group of ai
 * fields that describe an action tied to the message. hasHandledAI is the only logic here. It
 * reports whether the ai field currently holds one of five specific action types.
 */
package com.fenmetix.zms.pdu;

import java.util.ArrayList;
import java.util.List;

public class ZmsDataMessage {
    public int id;
    public long timestamp;
    public String mail;
    public String phoneNumber;
    public String sendToAddress;
    public byte protocolVersion;
    public byte status = 0;
    public String senderName;
    public String aiMSISDN;
    public int messageType;
    /**
     * Final and created with the object, so it is never null and cannot be replaced, though
     * callers can add items of any type.
     */
    public final List<Object> items = new ArrayList<Object>();
    public boolean contentCheckPassed;

    public int port;
    public long uuidMSB;
    public long uuidLSB;
    public int statusCode;

    public byte hideCaptions = 0;
    public int themeId;
    /**
     * Starts as TYPE_AI_NO_ACTION and keeps that value until a caller assigns another action type.
     */
    public int ai = ZmsEncoding.TYPE_AI_NO_ACTION;
    public int aiDisplayMode = 0;
    public String aiMessageText;
    public String aiLinkMessage;
    public String aiText;
    public int aiId;
    public String aiMessageText1;
    public int humanLanguageCode;
    public int newCommunicationMethod = 0;
    public String newShortCode;
    public boolean noBinaryClient = false;
    public boolean containsNewDynamicIcons;
    public int aiMessageAfterAlertAction;

    /**
     * Returns true only when ai equals one of the five listed action constants; any other value
     * falls to default and gives false.
     */
    public boolean hasHandledAI() {
        boolean result = false;

        switch (ai) {
        case ZmsEncoding.TYPE_AI_DISABLE_CLIENT:
        case ZmsEncoding.TYPE_AI_ENABLE_CLIENT:
        case ZmsEncoding.TYPE_AI_REREGISTER:
        case ZmsEncoding.TYPE_AI_CHANGE_SHORTCODE:
        case ZmsEncoding.TYPE_AI_UPGRADE_VERSION:
            result = true;
            break;
        default:
            break;
        }

        return result;
    }
}
