/*
 * Owns at most one MediaSession that claims media button presses. Headset hook, play, pause and
 * play/pause each run the onPress callback, debounced to one call per 700 ms. Any other media key
 * is re-dispatched through AudioManager while the session is briefly inactive, and a main-thread
 * handler re-activates the session after one second. The session reports a playing state and
 * play/pause actions, and enable and disable may each be called repeatedly.
 */
package cc.midetor.app;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

// Медиасессия «Слушаю»: кнопка гарнитуры/плеера вызывает onPress,
// остальные медиаклавиши передаются дальше системе.

final class MediaButton {

    /**
     * The application context is used, so the session does not hold an activity.
     */
    private final Context ctx;
    private final AudioManager audio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaSession session;

    // Время последнего нажатия: повторы чаще 700 мс игнорируются.
    private long last;
    /**
     * Re-activates the session after a foreign key was passed on; once disable has cleared
     * session, it does nothing.
     */
    private final Runnable back = () -> {
        if (session != null) session.setActive(true);
    };

    MediaButton(Context c) {
        ctx = c.getApplicationContext();
        audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    }

    void enable(Runnable onPress) {
        // A second enable while a session exists does nothing, even with a different onPress.
        if (session != null) return;

        session = new MediaSession(ctx, "midetor-voice");
        session.setCallback(new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                // The typed getParcelableExtra exists from Android 13; older versions use the
                // untyped call.
                KeyEvent key = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.class)
                    : intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // Returning false leaves an intent without a key event to default handling.
                if (key == null) return false;

                int code = key.getKeyCode();
                if (!(code == KeyEvent.KEYCODE_HEADSETHOOK
                        || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || code == KeyEvent.KEYCODE_MEDIA_PLAY
                        || code == KeyEvent.KEYCODE_MEDIA_PAUSE)) {
                    // Чужую клавишу отдаём системе: сессию на время выключаем
                    // и через секунду включаем снова.
                    session.setActive(false);
                    audio.dispatchMediaKeyEvent(key);
                    // Removing the pending re-activation first means a burst of foreign keys
                    // restarts the one-second delay instead of stacking callbacks.
                    main.removeCallbacks(back);
                    main.postDelayed(back, 1000);
                    return true;
                }

                long now = SystemClock.elapsedRealtime();
                // Only the first down event counts; key-ups and repeats are swallowed. Example:
                // presses at 0, 500 and 900 ms fire at 0 and 900, because 500 is within 700 ms and
                // does not move last.
                if (key.getAction() == KeyEvent.ACTION_DOWN
                        && key.getRepeatCount() == 0
                        && now - last > 700) {
                    last = now;
                    onPress.run();
                }
                // Handled keys return true whether or not onPress ran.
                return true;
            }
        });
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, "Голосом о постах")
            .putString(MediaMetadata.METADATA_KEY_ARTIST, "Midetor: кнопка — «Слушаю»")
            .build());
        // The session reports playing at position 0 and speed 1, and it offers the play, pause and
        // play/pause actions.
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE)
            .setState(PlaybackState.STATE_PLAYING, 0, 1f)
            .build());
        session.setActive(true);
    }

    void disable() {
        // A pending re-activation is cancelled before release, so back cannot touch a released
        // session.
        main.removeCallbacks(back);
        if (session == null) return;
        session.setActive(false);
        session.release();
        session = null;
    }

    boolean enabled() {
        return session != null;
    }
}
