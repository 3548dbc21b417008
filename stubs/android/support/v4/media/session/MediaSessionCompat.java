// Stand-in for the Android support library's MediaSessionCompat, which no registry here serves:
// the short names this app calls, each handed on to a framework MediaSession. a(PlaybackStateCompat)
// sets the state, a(boolean) the active flag, a(int) the flags, a(a_2) the callback, b(int) the
// local playback stream, and a() releases the session.
package android.support.v4.media.session;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.session.MediaSession;

public class MediaSessionCompat {
    final MediaSession session;
    a_2 callback;

    public MediaSessionCompat(Context context, String tag) {
        session = new MediaSession(context, tag);
    }

    public void a(PlaybackStateCompat state) {
        session.setPlaybackState(state.state);
    }

    public void a(boolean active) {
        session.setActive(active);
    }

    public void a(int flags) {
        session.setFlags(flags);
    }

    public void a(final a_2 callback) {
        this.callback = callback;
        session.setCallback(callback == null ? null : new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                return callback.a(intent);
            }

            @Override
            public void onPlay() {
                callback.b();
            }

            @Override
            public void onPause() {
                callback.c();
            }

            @Override
            public void onSkipToNext() {
                callback.d();
            }

            @Override
            public void onSkipToPrevious() {
                callback.e();
            }

            @Override
            public void onStop() {
                callback.h();
            }
        });
    }

    public void b(int stream) {
        session.setPlaybackToLocal(new AudioAttributes.Builder().setLegacyStreamType(stream).build());
    }

    public void a() {
        session.release();
    }

    /** The session callback: a(Intent) a media button, b() play, c() pause, d() next, e() previous, h() stop. */
    public static abstract class a_2 {
        public boolean a(Intent mediaButtonIntent) {
            return false;
        }

        public void b() {
        }

        public void c() {
        }

        public void d() {
        }

        public void e() {
        }

        public void h() {
        }
    }
}
