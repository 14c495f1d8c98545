/*
 * Phase base type that turns a string input into raw bytes.
 */
package sharex;

public abstract class ByteLoader extends Phase<String, byte[]> {
}
