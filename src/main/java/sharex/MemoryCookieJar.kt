/*
 * Keeps cookies in memory, grouped by URL host. Each response replaces that host's whole list, and
 * a host with no entry gets an empty list.
 */
package sharex

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

internal class MemoryCookieJar: CookieJar {
    private val cookies = HashMap<String,List<Cookie>>()
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookies[url.host()]?: emptyList()
    }

    override fun saveFromResponse(url: HttpUrl, cookie: MutableList<Cookie>) {
        cookies[url.host()] = cookie
    }
}
