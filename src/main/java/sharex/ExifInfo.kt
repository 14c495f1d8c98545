/*
 * An EXIF orientation, held as a rotation in degrees plus a horizontal mirror flag.
 */
package sharex

data class ExifInfo(val rotation: Int, val flipHorizontal: Boolean) {
    override fun toString(): String {
        return "ExifInfo(rotation=$rotation, flipHorizontal=$flipHorizontal)"
    }
}
