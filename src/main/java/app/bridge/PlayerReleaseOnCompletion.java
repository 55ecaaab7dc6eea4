/*
 * Resets and then releases a MediaPlayer as soon as playback completes, freeing its resources so
 * the instance cannot be reused afterward.
 */
package app.bridge;

import android.media.MediaPlayer;

import com.daltelor.driver_app.MainActivity;

public final class PlayerReleaseOnCompletion implements MediaPlayer.OnCompletionListener {
    @Override // android.media.MediaPlayer.OnCompletionListener
    public final void onCompletion(MediaPlayer player) {
        int defaultFlags = MainActivity.DEFAULT_FLAGS;
        player.reset();
        player.release();
    }
}
