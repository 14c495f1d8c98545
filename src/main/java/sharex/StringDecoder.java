package sharex;

import android.util.Base64;

/**
 * Decodes the Base64 values the host hands over.
 */
public final class StringDecoder {

    public static byte[] decode(String encoded) {
        return Base64.decode(encoded, Base64.DEFAULT);
    }
}
