/*
 * Receives a failed node's exception as its value; normal runs pass over it.
 */
package sharex

class ChainEnd<R> : ChainNode<Any, R>() {
    companion object
}
