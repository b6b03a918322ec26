/*
 * STAND-IN for the devices on an AISG bus (RETs and TMAs), which can't be had here.
 * It answers the XID device-scan frames that arrive on one end of a socat pty pair.
 * Run it with the project's classes on its class path:
 *   java -cp target/classes stubs/AISGBus.java PTY ID:ADDRESS:TYPE...
 * ID is a vendor code from Device.VDRCODE then serial digits, ADDRESS the HDLC
 * address, TYPE 1 for a RET, 2 for a TMA; e.g. AN1234:3:1
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class AISGBus {
	/*
	 * Reads HDLC frames from the pty and writes the answer to each device scan
	 */
	public static void main(String[] args) throws IOException {
		RandomAccessFile pty = new RandomAccessFile(args[0], "rw");
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		boolean escape = false;
		System.out.println("AISG bus stand-in on " + args[0] + ": " + (args.length - 1) + " devices");
		for (int b; (b = pty.read()) != -1;) {
			if (b == 0x7E) {
				byte[] answer = answer(frame.toByteArray(), Arrays.copyOfRange(args, 1, args.length));
				if (answer != null) { /* Between flags, 0x7E and 0x7D escaped */
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.write(0x7E);
					for (int i = 0; i < answer.length; i++) {
						if ((answer[i] == 0x7E) || (answer[i] == 0x7D)) {
							out.write(0x7D);
							answer[i] ^= 0x20;
						}
						out.write(answer[i]);
					}
					out.write(0x7E);
					pty.write(out.toByteArray());
				}
				frame.reset();
			} else if (b == 0x7D) {
				escape = true;
			} else {
				frame.write(escape ? b ^ 0x20 : b);
				escape = false;
			}
		}
	}
	/*
	 * The answer to a device scan: the response of the one device whose unique ID
	 * matches the data under the mask, the colliding responses OR-ed when several
	 * match, null when none does or the frame is no device scan
	 */
	static byte[] answer(byte[] scan, String[] devices) {
		// This stub answers only XID frames with the P bit (0xBF) and ignores the address byte.
		// Real AISG devices also answer the other HDLC commands sent to their own address, so here
		// the scan gets no reply to anything but device scans.
		if ((scan.length < 7) || (scan[1] != (byte) 0xBF) || !FCSProcess.fcsRx(scan)) {
			return null;
		}
		byte[] data = new byte[0], mask = new byte[0];
		for (int i = 5; i + 1 < scan.length - 2; i += 2 + (scan[i + 1] & 0xFF)) {
			byte[] value = Arrays.copyOfRange(scan, i + 2, i + 2 + (scan[i + 1] & 0xFF));
			if (scan[i] == 1) {
				data = value;
			} else if (scan[i] == 3) {
				mask = value;
			}
		}
		byte[] answer = null;
		for (int d = 0; d < devices.length; d++) {
			String[] dev = devices[d].split(":");
			byte[] id = Arrays.copyOf(dev[0].getBytes(), Math.max(data.length, dev[0].length()));
			boolean match = true;
			for (int k = 0; k < data.length; k++) {
				match &= ((id[k] ^ data[k]) & (k < mask.length ? mask[k] : 0)) == 0;
			}
			if (match) {
				byte[] response = response(dev[0].getBytes(), (byte) Integer.parseInt(dev[1]),
						(byte) Integer.parseInt(dev[2]));
				if (answer != null) { /* Collision */
					response = Arrays.copyOf(response, Math.max(answer.length, response.length));
					for (int k = 0; k < answer.length; k++) {
						response[k] |= answer[k];
					}
				}
				answer = response;
			}
		}
		return answer;
	}
	/*
	 * XID device-scan response: unique ID, HDLC address and device type, then the FCS
	 */
	static byte[] response(byte[] id, byte address, byte type) {
		byte[] r = new byte[5 + 2 + id.length + 3 + 3];
		byte[] head = { address, 0x73, (byte) 0x81, (byte) 0xF0, (byte) (r.length - 5), 1,
				(byte) id.length };
		System.arraycopy(head, 0, r, 0, head.length);
		System.arraycopy(id, 0, r, head.length, id.length);
		byte[] tail = { 2, 1, address, 4, 1, type };
		System.arraycopy(tail, 0, r, head.length + id.length, tail.length);
		return FCSProcess.fcsTx(r);
	}
}
