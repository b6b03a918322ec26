/*
 * A read-only text area that logs each frame as one line of hex bytes, plus free-text messages.
 */
import javax.swing.JTextArea;

/*
 * Text display of the frames sent or received, one line each
 */
public class FrameHistory extends JTextArea {
	/*
	 * Display that the user can't edit
	 */
	public FrameHistory() {
		super(12, 30);
		setEditable(false);
	}
	/*
	 * Appends the frame as hex bytes
	 */
	public void updateFrameHistory(byte[] frame) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < frame.length; i++) {
			// Masking makes the values unsigned, so 0x7E 0x03 shows as "7E 03". An empty frame
			// gives an empty line.
			line.append(String.format("%02X ", frame[i] & 0xFF));
		}
		updateFrameHistoryMsg(line.toString().trim());
	}
	/*
	 * Appends a message
	 */
	public void updateFrameHistoryMsg(String msg) {
		append(msg + "\n");
	}
}
