package updates;

/**
 * Logged by name, so renaming a constant renames the analytics event.
 */
public enum UpdateEvent {
    CHECK_APP_UPDATE_STARTED,
    CHECK_APP_UPDATE_FAILED,
    APP_UPDATE_AVAILABLE
}
