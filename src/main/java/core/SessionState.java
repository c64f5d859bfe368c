package core;

/**
 * Where the session talks, kept in step with its room: the public radio (index 0) or a private
 * room; enabled while connected.
 */
public class SessionState {

    public enum Mode {
        PUBLIC,
        PRIVATE
    }

    public Mode mode = Mode.PUBLIC;
    public int index;
    public boolean enabled;

    public void setRoom(int room) {
        index = room;
        // Room 0 or below means the public radio; any positive room is private.
        mode = room > 0 ? Mode.PRIVATE : Mode.PUBLIC;
    }
}
