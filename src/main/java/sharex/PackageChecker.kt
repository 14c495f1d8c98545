/*
 * Reports whether a package is installed by asking the PackageManager for its PackageInfo. A null
 * context, a null manager or any thrown exception gives false.
 */
package sharex

import android.content.Context
import android.content.pm.PackageInfo

object PackageChecker {
    @JvmStatic
    fun isPackageInstalled(context: Context?, packageId: String): Boolean {
        var info: PackageInfo? = null
        if (context != null) {
            try {
                val packageManager = context.packageManager
                info = packageManager?.getPackageInfo(packageId, 0)
            } catch (_: Exception) {
                return false
            }
        }

        return info != null
    }

    open class ResultListener {
        open fun onResult(map: Map<String, Boolean>) {}
    }

}
