package core;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

/**
 * Which headsets are connected; the screen's receiver reads them again when the audio route changes.
 */
public class AudioDevices {
    private final Context context;
    private final Router router = new Router();
    public boolean bluetoothAvailable;
    public boolean headsetAvailable;

    AudioDevices(Context context) {
        this.context = context;
        // Read once on creation, so the flags hold before the first route change.
        update();
    }

    /** Reads the connected output devices again */
    public void update() {
        boolean bluetooth = false;
        boolean headset = false;
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only outputs count: a bluetooth SCO device, or wired headsets or headphones. The fields
        // are written only after the whole list has been read.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            bluetooth |= type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            headset |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
        }
        bluetoothAvailable = bluetooth;
        headsetAvailable = headset;
    }

    public Router getRouter() {
        return router;
    }

    /** Holds the listener that the screen lets go of when it ends */
    public static class Router {
        Runnable listener;

        public void setListener(Runnable listener) {
            this.listener = listener;
        }
    }
}
