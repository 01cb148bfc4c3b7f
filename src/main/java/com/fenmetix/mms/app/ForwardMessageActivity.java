package com.fenmetix.mms.app;

/**
 * The compose screen opened to forward a message. The forwarded text comes in the intent's extras
 * (sms_body, sms_encoding, exit_on_sent), which the compose screen reads.
 */
public class ForwardMessageActivity extends com.fenmetix.zms.app.ComposeMessageActivity {
}
