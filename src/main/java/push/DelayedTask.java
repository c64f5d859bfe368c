package push;

/**
 * A push's later step. Which 8: the pushes have caught up with the server's count, so the
 * session takes them in and asks the server now.
 */
public class DelayedTask implements Runnable {
    private final PushSession session;
    private final int which;

    public DelayedTask(PushSession session, int which) {
        this.session = session;
        this.which = which;
    }

    @Override
    public void run() {
        // Other which values do nothing, and the refresh needs the connection.
        if (which == 8 && session.controller.connected) {
            session.controller.refresh();
        }
    }
}
