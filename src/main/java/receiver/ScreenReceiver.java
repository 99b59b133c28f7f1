/*
 * Passes the screen-off broadcast to one listener set through setListener.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Tells its listener when the screen goes off. */
public class ScreenReceiver extends BroadcastReceiver {
    public interface ScreenListener {
        void onScreenOff();
    }

    private ScreenListener listener = null;

    public void setListener(ScreenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions, and broadcasts that arrive before a listener is set, are ignored.
        if (listener != null && Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            listener.onScreenOff();
        }
    }
}
