/*
 * Holds one shared instance of the empty ShareMarker type.
 */
package sharex;

public final class ShareMarkerImpl implements ShareMarker {

    public static final ShareMarker INSTANCE = new ShareMarkerImpl();
}
