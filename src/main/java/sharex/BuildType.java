package sharex;

public enum BuildType {
    RELEASE("release"),
    RELEASE_LOG("releaseLog"),
    DEBUG("debug");
    
    private String value;

    private BuildType(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive match on the stored value. Null or unknown input gives RELEASE.
     */
    public static BuildType fromValue(String str) {
        for (BuildType buildType : values()) {
            if (str != null && buildType.value.compareToIgnoreCase(str) == 0) {
                return buildType;
            }
        }
        return RELEASE;
    }
}
