// Stand-in for the Android support library's PlaybackStateCompat, which no registry here serves:
// a framework PlaybackState, built by a_2 with the short names this app calls: a(long) the
// actions, a(int, long, float) the state, position and speed, and a() the build.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public class PlaybackStateCompat {
    final PlaybackState state;

    PlaybackStateCompat(PlaybackState state) {
        this.state = state;
    }

    public static class a_2 {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public a_2 a(long actions) {
            builder.setActions(actions);
            return this;
        }

        public a_2 a(int state, long position, float speed) {
            builder.setState(state, position, speed);
            return this;
        }

        public PlaybackStateCompat a() {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
