/*
 * Resets and releases a MediaPlayer that hits an error. Returning true marks the error as handled,
 * so the player's completion listener is not called.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.daltelor.driver_app.MainActivity;

public final class PlayerResetOnError implements MediaPlayer.OnErrorListener {
    @Override // android.media.MediaPlayer.OnErrorListener
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        int defaultFlags = MainActivity.DEFAULT_FLAGS;
        mp.reset();
        mp.release();
        return true;
    }
}
