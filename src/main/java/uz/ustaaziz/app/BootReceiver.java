/*
 * Receives any broadcast delivered to it and does nothing, because onReceive has an empty body.
 */
package uz.ustaaziz.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Bo'sh qabul qiluvchi: hech qanday amal bajarmaydi.
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
