/*
 * Supplies the application context of the held context, or null when no context is held.
 */
package sharex

import android.content.Context

internal class ApplicationContextProvider : () -> Context? {

    private val context: Context? = null

    override fun invoke() = context?.applicationContext
}
