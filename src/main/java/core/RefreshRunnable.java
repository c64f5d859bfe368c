package core;

/** Asks the server again once a filter has changed */
public class RefreshRunnable implements Runnable {
    /**
     * The only state is the session, so one instance can be run any number of times.
     */
    private final RadioSession session;

    public RefreshRunnable(RadioSession session) {
        this.session = session;
    }

    @Override
    public void run() {
        session.refresh();
    }
}
