/*
 * Speaks the current time aloud through an Android TextToSpeech engine. The engine starts
 * asynchronously, and the listener sets Korean as the language once init does not report ERROR,
 * while pitch and rate are set right after construction. Call shutdown to release the engine; an
 * instance made without a Context has no engine and ignores every call.
 */
package com.lorrolix.android.lorrolix;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TtsSpeaker {
    private TextToSpeech tts;

    public TtsSpeaker() {
        // No Op
    }

    public TtsSpeaker(Context context) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    Log.e("QCYTTSService", "Failed to create TextToSpeech.OnInitListener()");
                } else {
                    tts.setLanguage(Locale.KOREAN);
                }
            }
        });
        tts.setPitch(1.0f);
        tts.setSpeechRate(1.0f);
    }

    private void speak(CharSequence s) {
        // A speaker made without a context has no engine, so it says nothing.
        if (tts == null) return;
        // QUEUE_FLUSH drops anything queued or still speaking, so a new announcement interrupts
        // the previous one.
        tts.speak(s, TextToSpeech.QUEUE_FLUSH, null, "QCYTTSService");
    }

    public void shutdown() {
        if (tts == null) return;
        tts.stop();
        tts.shutdown();
        Log.d("QCYTTSService", "TTS Destroyed");
    }

    public void announceTime() {
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // HH gives 24-hour time, so 2:05 pm is spoken as 14:05.
        SimpleDateFormat sdfNow = new SimpleDateFormat("HH:mm");

        String timeStr = sdfNow.format(date);
        Log.i("QCYTTSService", timeStr);
        speak(timeStr);
    }
}
