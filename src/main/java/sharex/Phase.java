/*
 * Base for a processing stage that maps its stored phase code to a job priority.
 */
package sharex;

abstract class Phase<L, T> {
    private int phase = 0;
    private boolean ready = false;
    private int count = 0;

    public final Job.Priority getPhase() {
        // Codes 1, 2 and 3 give MAIN, LIGHT and LOGIC; the starting code 0, or any other value,
        // gives null.
        switch (this.phase) {
            case 1:
                return Job.Priority.MAIN;
            case 2:
                return Job.Priority.LIGHT;
            case 3:
                return Job.Priority.LOGIC;
            default:
                return null;
        }
    }
}
