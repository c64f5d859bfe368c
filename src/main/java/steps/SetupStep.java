package steps;

/**
 * The steps of SetupFlow, in the order it moves through them.
 */
public enum SetupStep {
    CHECK_PERMISSIONS,
    DONE
}
