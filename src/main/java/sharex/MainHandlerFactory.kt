/*
 * Each invoke builds a new MainHandler bound to the main looper.
 */
package sharex

import android.os.Handler
import android.os.Looper

internal class MainHandlerFactory constructor(private val owner: BusyExecutor) : () -> Handler {
    override fun invoke(): Handler {
        return MainHandler(owner, Looper.getMainLooper())
    }

}
