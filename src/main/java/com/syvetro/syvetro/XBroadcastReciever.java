/*
 * For any broadcast, whatever its intent, starts XIntentService by an explicit intent; the
 * repeating alarm that MainActivity sets targets this receiver.
 */
package com.syvetro.syvetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// приёмник сигнала будильника: запускает фоновую проверку сообщений
public class XBroadcastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, XIntentService.class));
    }
}
