// Stand-in for the QDAS analytics SDK's tracker callback. It declares nothing the plug-in overrides.
package sharex;

public interface EventTrackerCallback {
}
