/*
 * Declares an ImageBoxRequest subtype whose protected constructor passes no builder.
 */
package sharex

class DefaultImageRequest protected constructor() : ImageBoxRequest(null)
