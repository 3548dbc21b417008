// Stand-in for the Android support library's MediaSessionCompat, which no registry here serves:
// the members this app calls, each handed on to a framework MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.session.MediaSession;

public class MediaSessionCompat {
    final MediaSession session;
    Callback callback;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void setPlaybackState(PlaybackStateCompat state) {
        session.setPlaybackState(state.state);
    }

    public void setActive(boolean active) {
        session.setActive(active);
    }

    public void setFlags(int flags) {
        session.setFlags(flags);
    }

    public void setCallback(final Callback callback) {
        this.callback = callback;
        session.setCallback(callback == null ? null : new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                return callback.onMediaButtonEvent(intent);
            }

            @Override
            public void onPlay() {
                callback.onPlay();
            }

            @Override
            public void onPause() {
                callback.onPause();
            }

            @Override
            public void onSkipToNext() {
                callback.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious() {
                callback.onSkipToPrevious();
            }

            @Override
            public void onStop() {
                callback.onStop();
            }
        });
    }

    public void setPlaybackToLocal(int stream) {
        session.setPlaybackToLocal(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
    }

    public void release() {
        session.release();
    }

    public static abstract class Callback {
        /**
         * Returns false without reading the key, unlike the support library's default, which turns
         * play, pause and skip keys into onPlay, onPause and the others. Because the framework
         * callback forwards here, those keys reach them only if this method is overridden.
         */
        public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
            return false;
        }

        public void onPlay() {
        }

        public void onPause() {
        }

        public void onSkipToNext() {
        }

        public void onSkipToPrevious() {
        }

        public void onStop() {
        }
    }
}
