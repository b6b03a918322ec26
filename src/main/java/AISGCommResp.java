/*
 * Builds the AISG frames sent to the bus
 */
public class AISGCommResp {
	/*
	 * XID device scan to all stations: parameter 1 the unique ID data, parameter 3
	 * its bit mask. Returns the frame with its FCS, without the flags
	 */
	public static byte[] deviceScanComm(byte[] data, byte[] mask) {
		// The frame is five header bytes plus two type-length pairs, hence 9 extra bytes. For data
		// "KA" and mask FF FF that is 13 bytes, or 15 with the FCS EE AE.
		byte[] frame = new byte[9 + data.length + mask.length];
		int i = 0;
		frame[i++] = (byte) 0xFF; /* All stations */
		frame[i++] = (byte) 0xBF; /* XID, P set */
		frame[i++] = (byte) 0x81; /* Format identifier */
		frame[i++] = (byte) 0xF0; /* Group identifier */
		// This counts both parameters with their type and length bytes, for example 4 + 2 + 2 = 8.
		// The byte cast wraps any total over 255.
		frame[i++] = (byte) (4 + data.length + mask.length); /* Group length */
		frame[i++] = 1; /* Unique ID */
		frame[i++] = (byte) data.length;
		System.arraycopy(data, 0, frame, i, data.length);
		i += data.length;
		frame[i++] = 3; /* Bit mask */
		frame[i++] = (byte) mask.length;
		System.arraycopy(mask, 0, frame, i, mask.length);
		return FCSProcess.fcsTx(frame);
	}
}
