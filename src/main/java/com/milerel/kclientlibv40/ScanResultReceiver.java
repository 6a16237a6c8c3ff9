/*
 * Listens for scanner broadcasts and either hands the scanned value to a waiting thread or passes
 * it to CDadosCarregados.formDialog. Broadcasts are only acted on between register and unregister.
 */
package com.milerel.kclientlibv40;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.atomic.AtomicBoolean;

public class ScanResultReceiver extends BroadcastReceiver
{
    private Context context = null;
    private boolean receiving = false;
    public String dataKey = "";
    public String dataTable = "";
    public String dataField = "";
    private boolean waitForResult = false;
    private Object waitLock = null;
    private AtomicBoolean resultFlag = null;
    private String result = "";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // context is set only while registered, so broadcasts that arrive after unregister are
        // dropped; missing or empty values are also ignored.
        if (this.context != null) {

            String s = intent.getStringExtra("value");
            if (s != null && s.length() > 0) {
                if (waitForResult) {
                    result = s;
                    // The result and the flag are both set before notify, so they are already in
                    // place when the waiting thread resumes.
                    resultFlag.set(true);
                    // notify the waiting thread to resume
                    synchronized (waitLock) {
                        waitLock.notify();
                    }
                } else {
                    CDadosCarregados.formDialog.onBarcodeScanned(dataKey,s,dataTable,"0");
                }
            }
        }
    }

    // Receives the scans that the device's scanner app broadcasts with action, the data in the extra "value"
    public void register(Context ctx, String action)
    {
        // Unregistering first keeps the receiver from being registered twice when register is
        // called again.
        unregister();
        context = ctx;
        context.registerReceiver(this, new IntentFilter(action));
    }

    public void unregister()
    {
        if (context != null) {
            context.unregisterReceiver(this);
            // Clearing context makes a repeated unregister a no-op.
            context = null;
        }
    }

}
