/*
 * Declares a contract for transforming one byte array into another, implemented by subclasses.
 */
package app.net.util;

public abstract class ByteTransform {
	public abstract byte[] transform(byte[] data);
}
