package core;

/**
 * A later step of the app. Kind 1: the phone state has become readable, so the session's
 * messages are asked for again.
 */
public class AppTask implements Runnable {
    private final App app;
    private final int kind;

    public AppTask(App app, int kind) {
        this.app = app;
        this.kind = kind;
    }

    @Override
    public void run() {
        // Only kind 1 does anything, and only while the session is connected. refresh asks the
        // server at once.
        if (kind == 1 && app.session.connected) {
            app.session.refresh();
        }
    }
}
