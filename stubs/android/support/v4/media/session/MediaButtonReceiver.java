// Stand-in for the Android support library's MediaButtonReceiver, which no registry here serves:
// only handleIntent, which hands a media-button intent to the session's callback.
package android.support.v4.media.session;

import android.content.Intent;
import android.view.KeyEvent;

public class MediaButtonReceiver {
    public static KeyEvent handleIntent(MediaSessionCompat session, Intent intent) {
        if (session == null || intent == null || !Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return null;
        }
        KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        if (ke != null && session.callback != null) {
            // Calls the callback directly, where the library dispatches the key event through the
            // session's controller.
            session.callback.onMediaButtonEvent(intent);
        }
        return ke;
    }
}
