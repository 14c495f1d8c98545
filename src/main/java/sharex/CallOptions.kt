package sharex

/**
 * Per-call options a [BoxRequest] may carry; nothing reads a member yet.
 */
class CallOptions
