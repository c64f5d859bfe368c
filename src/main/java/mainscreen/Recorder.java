package mainscreen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

/**
 * Records the voice as 16-bit mono PCM at 8 kHz while the talk button is held.
 */
public class Recorder implements Runnable {
    static final int SAMPLE_RATE = 8000;

    private AudioRecord record;
    private Thread thread;
    private ByteArrayOutputStream data;
    private volatile boolean recording;

    public synchronized void start() {
        // The buffer is at least 1600 bytes, the size read each time. At 8 kHz, 16-bit mono is
        // 16000 bytes a second, so 1600 bytes is 100 ms.
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600);
        data = new ByteArrayOutputStream();
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        record.startRecording();
        // This is set before the thread starts, so the loop does not end at once.
        recording = true;
        thread = new Thread(this, "recorder");
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1600];
        while (recording) {
            int read = record.read(buffer, 0, buffer.length);
            if (read > 0) {
                data.write(buffer, 0, read);
            } else if (read < 0) {
                break;
            } else {
                try {
                    // When nothing has been read yet, it waits briefly instead of spinning.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /** Stops recording and returns what was recorded */
    public synchronized byte[] stop() {
        recording = false;
        try {
            // Waits up to a second for the loop to end before the record is stopped and released.
            thread.join(1000);
        } catch (InterruptedException e) {
        }
        record.stop();
        record.release();
        return data.toByteArray();
    }
}
