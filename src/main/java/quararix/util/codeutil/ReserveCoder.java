/*
 * Pass-through coder: encode and decode return the given array itself.
 */
package quararix.util.codeutil;

public class ReserveCoder implements ICoder{
	@Override
	public byte[] encode(byte[] dataByte) {
		return dataByte;
	}
	@Override
	public byte[] decode(byte[] dataByte) {
		return dataByte;
	}
}
