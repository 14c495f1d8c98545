/*
 * Maps a flavor string to one of seven constants by matching each constant's stored value without
 * regard to case.
 */
package sharex;

public enum Flavor {
    OFFICIAL("official"),
    MINI("mini"),
    BUGLY("bugly"),
    LLQ("llq"),
    LLQ_MINI("llq_mini"),
    CLEAN_TAB_MINI("clean_tab_mini"),
    XIGUA_TAB("jump_xigua_video_mini");
    
    private String value;

    private Flavor(String value) {
        this.value = value;
    }

    public static Flavor fromValue(String value) {
        for (Flavor flavor : values()) {
            if (value != null && flavor.value.compareToIgnoreCase(value) == 0) {
                return flavor;
            }
        }
        // A null or unknown value, such as "beta", falls back to OFFICIAL, while "LLQ_MINI"
        // matches LLQ_MINI.
        return OFFICIAL;
    }
}
