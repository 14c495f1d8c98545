/*
 * Gives a node's action its flow; TerminalScope extends it with a terminal flag.
 */
package sharex

open class ChainScope<R>(val flow: FlowData)
