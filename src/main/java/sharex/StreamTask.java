package sharex;

import java.io.InputStream;

/**
 * Task that receives an InputStream through StreamBuilder.setInputStream.
 */
public abstract class StreamTask extends LoadTask<StreamTask, String, InputStream> {
}
