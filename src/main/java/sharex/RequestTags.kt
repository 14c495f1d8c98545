package sharex

/**
 * Tags a builder may carry onto its [BoxRequest]; nothing reads a member yet.
 */
class RequestTags
