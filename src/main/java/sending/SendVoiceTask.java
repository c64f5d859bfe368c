package sending;

import core.App;

import model.VoiceMessage;

/** Sends a recorded message on the session's worker thread */
public class SendVoiceTask implements Runnable {
    private final App app;
    private final VoiceMessage message;

    public SendVoiceTask(App app, VoiceMessage message) {
        this.app = app;
        this.message = message;
    }

    @Override
    public void run() {
        // The session is read when the task runs, not when it is built.
        app.session.sendVoice(message);
    }
}
