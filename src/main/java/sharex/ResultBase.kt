/*
 * Gives the loading calls' results a common shape of headers and load source.
 */
package sharex

import okhttp3.Headers

abstract class ResultBase {
    abstract val headers: Headers?
    abstract val from: BoxRequest.LoadSource?
}
