/*
 * HDLC frame check sequence, FCS-16 (CRC-16/X.25), sent low byte first
 */
public class FCSProcess {
	/*
	 * FCS of the first len bytes of buf
	 */
	private static int fcs(byte[] buf, int len) {
		// Reflected CRC-16: start at 0xFFFF, shift right, XOR 0x8408 whenever a 1 bit falls out,
		// and complement at the end. For ASCII 123456789 the result is 0x906E.
		int crc = 0xFFFF;
		for (int i = 0; i < len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = ((crc & 1) != 0) ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
			}
		}
		return ~crc & 0xFFFF;
	}
	/*
	 * Returns the frame with its FCS appended
	 */
	public static byte[] fcsTx(byte[] frame) {
		byte[] out = new byte[frame.length + 2];
		System.arraycopy(frame, 0, out, 0, frame.length);
		int crc = fcs(frame, frame.length);
		// The FCS goes low byte first, so 0x906E is appended as 6E 90.
		out[frame.length] = (byte) crc;
		out[frame.length + 1] = (byte) (crc >> 8);
		return out;
	}
	/*
	 * True when the last two bytes of a received frame are the FCS of the bytes before them
	 */
	public static boolean fcsRx(byte[] frame) {
		// Anything shorter cannot hold both a byte and a two-byte FCS.
		if (frame.length < 3) {
			return false;
		}
		int crc = fcs(frame, frame.length - 2);
		return ((frame[frame.length - 2] & 0xFF) == (crc & 0xFF))
				&& ((frame[frame.length - 1] & 0xFF) == (crc >> 8));
	}
}
