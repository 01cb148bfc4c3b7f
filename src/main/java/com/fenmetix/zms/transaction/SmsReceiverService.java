/*
 * Service that, once created, registers an SmsReceiver for SMS_RECEIVED broadcasts at the highest
 * priority and unregisters it when destroyed. START_STICKY asks the system to recreate it after it
 * is killed. onLowMemory clears the static keepAlive flag.
 */
package com.fenmetix.zms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.provider.Telephony;

import com.fenmetix.mms.transaction.SmsReceiver;

public class SmsReceiverService extends Service {    
    // Cleared when the system reports low memory.
    public static boolean keepAlive = true;
    private BroadcastReceiver receiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        receiver = new SmsReceiver();
        IntentFilter inf = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // Integer.MAX_VALUE priority places this receiver ahead of lower-priority receivers of the
        // ordered broadcast.
        inf.setPriority(Integer.MAX_VALUE);
        registerReceiver(receiver, inf);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
    
    @Override
    public void onLowMemory() {
        keepAlive = false;
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
    }
}
