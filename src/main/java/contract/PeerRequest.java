package contract;

/**
 * Another user's request that the screen answers, such as a timer request.
 */
public class PeerRequest {
    /**
     * This is the id that the answer sends back to the server, as sendTimer does.
     */
    public final int requestId;

    public PeerRequest(int requestId) {
        this.requestId = requestId;
    }
}
