/*
 * Maps a build-type string to one of three constants, matching each constant's stored value
 * without regard to case.
 */
package sharex;

public enum BuildType {
    RELEASE("release"),
    RELEASE_LOG("releaseLog"),
    DEBUG("debug");
    
    private String value;

    private BuildType(String value) {
        this.value = value;
    }

    public static BuildType fromValue(String value) {
        for (BuildType buildType : values()) {
            if (value != null && buildType.value.compareToIgnoreCase(value) == 0) {
                return buildType;
            }
        }
        // A null or unmatched value, such as "beta", falls back to RELEASE, while "Debug" matches
        // DEBUG.
        return RELEASE;
    }
}
