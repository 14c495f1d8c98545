package sharex;

import java.security.MessageDigest;

public final class Md5Util {

    /**
     * Hashes the default-charset bytes of src. Returns null on any failure, including a null src.
     */
    public static String md5(String src) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(src.getBytes());

            byte[] result = messageDigest.digest();
            return okio.ByteString.of(result).hex();

        } catch (Exception ignored) {
            return null;
        }
    }
}
