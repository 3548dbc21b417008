/*
 * Receives enqueued work and, for each intent, starts QCYAudioService: as a foreground service
 * from Android 8.0 (API 26) on, and as a plain service before that.
 */
package com.lorrolix.android.lorrolix;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class QCYAudioIntentService extends JobIntentService
{
    public static void startAudioWork(Context context, Intent intent)
    {
        // Job id 1002 must stay the same for every enqueue to this service.
        enqueueWork(context, QCYAudioIntentService.class, 1002, intent);
    }

    @Override
    protected void onHandleWork(Intent intent)
    {
        Log.e("QCY", "audio handle work");
        // The incoming intent is not passed on; the new intent has no extras.
        Intent workIntent = new Intent(getApplicationContext(), QCYAudioService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            startForegroundService(workIntent);
        }
        else
        {
            startService(workIntent);
        }
    }
}
