/*
 * Turns a scan request into a start of QCYScanningService from background work. startScan enqueues
 * the intent with a fixed job id. onHandleWork copies its extras onto a new intent and starts the
 * service, in the foreground on O and later.
 */
package com.lorrolix.android.lorrolix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class QCYScanningIntentService extends JobIntentService
{
    private Intent workIntent = null;

    public static void startScan(Context context, Intent intent)
    {
        // JobIntentService needs the same job id for all work enqueued for one class.
        enqueueWork(context, QCYScanningIntentService.class, 1001, intent);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        Log.e("QCY", "scanning handle work");
        workIntent = new Intent(getApplicationContext(), QCYScanningService.class);
        if (intent != null) {
            workIntent.putExtras(intent.getExtras());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // From O on, a service started this way must call startForeground within a short time.
            startForegroundService(workIntent);
        }
        else
        {
            startService(workIntent);
        }
    }
}
