package sharex;

/**
 * When enabled, the RePlugin wrappers print the errors they swallow.
 */
public final class DebugConfig {

    public static boolean enabled = false;
}
