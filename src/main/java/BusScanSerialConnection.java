/*
 * Wraps a jSerialComm port for the scan. openConnection must succeed before sendFrame is used. It
 * also registers a listener that de-frames received bytes and passes each frame to the static
 * BusScanProcess.drivenByPortInput. A line error discards the partial frame and reports
 * BusScanProcess.INVALIDACTIVITY instead. rxFrame and rxEscape persist between data events, so a
 * frame split over several reads is reassembled.
 */
import java.io.ByteArrayOutputStream;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

/*
 * Serial port of the bus scan: sends HDLC framed frames and hands each received
 * frame on to BusScanProcess
 */
public class BusScanSerialConnection {
	private static final byte FLAG = 0x7E, ESCAPE = 0x7D;
	private static final int LINEERRORS = SerialPort.LISTENING_EVENT_FRAMING_ERROR
			| SerialPort.LISTENING_EVENT_PARITY_ERROR | SerialPort.LISTENING_EVENT_BREAK_INTERRUPT;
	private SerialParameters parameters;
	private SerialPort port;
	private ByteArrayOutputStream rxFrame = new ByteArrayOutputStream(); /* Frame being received */
	private boolean rxEscape = false; /* Last byte received was ESCAPE */

	/*
	 * Connection on the port that the parameters name
	 */
	public BusScanSerialConnection(SerialParameters sP) {
		parameters = sP;
	}
	/*
	 * Opens the port at the parameters' baud rate, 8 data bits, 1 stop bit, no parity
	 */
	public void openConnection() throws SerialConnectionException {
		try {
			// jSerialComm reports a bad port name with an unchecked exception, which is turned
			// into the checked SerialConnectionException here.
			port = SerialPort.getCommPort(parameters.getPortName());
		} catch (RuntimeException e) {
			throw new SerialConnectionException("No serial port " + parameters.getPortName());
		}
		port.setComPortParameters(parameters.getBaudRate(), 8, SerialPort.ONE_STOP_BIT,
				SerialPort.NO_PARITY);
		// openPort returns false rather than throwing when the port cannot be opened.
		if (!port.openPort()) {
			throw new SerialConnectionException("Can't open serial port " + parameters.getPortName());
		}
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				return SerialPort.LISTENING_EVENT_DATA_RECEIVED | LINEERRORS;
			}
			public void serialEvent(SerialPortEvent event) {
				// After a line error, any data in the same event is still handled below and starts
				// a fresh frame.
				if ((event.getEventType() & LINEERRORS) != 0) {
					rxFrame.reset();
					BusScanProcess.drivenByPortInput(BusScanProcess.INVALIDACTIVITY);
				}
				if ((event.getEventType() & SerialPort.LISTENING_EVENT_DATA_RECEIVED) != 0) {
					received(event.getReceivedData());
				}
			}
		});
	}
	/*
	 * True while the port is open
	 */
	public boolean isOpen() {
		return (port != null) && port.isOpen();
	}
	/*
	 * Closes the port
	 */
	public void closeConnection() {
		if (port != null) {
			// The listener is removed before the port closes, so no events arrive during or after
			// the close.
			port.removeDataListener();
			port.closePort();
		}
	}
	/*
	 * Sends the frame between flags, each FLAG or ESCAPE inside sent as ESCAPE, byte XOR 0x20
	 */
	public void sendFrame(byte[] frame) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(FLAG);
		// For example, 0x7E goes out as 7D 5E and 0x7D as 7D 5D; every other byte is sent
		// unchanged.
		for (int i = 0; i < frame.length; i++) {
			if ((frame[i] == FLAG) || (frame[i] == ESCAPE)) {
				out.write(ESCAPE);
				out.write(frame[i] ^ 0x20);
			} else {
				out.write(frame[i]);
			}
		}
		out.write(FLAG);
		// port is null until openConnection succeeds.
		port.writeBytes(out.toByteArray(), out.size());
	}
	/*
	 * De-frames received bytes, handing each complete frame to BusScanProcess
	 */
	private void received(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			if (data[i] == FLAG) {
				// Back-to-back flags, such as one frame's closing flag followed by the next
				// frame's opening flag, give an empty frame, which is dropped. Frames are passed
				// on with their FCS, unchecked here.
				if (rxFrame.size() > 0) {
					BusScanProcess.drivenByPortInput(rxFrame.toByteArray());
				}
				rxFrame.reset();
				rxEscape = false;
			} else if (data[i] == ESCAPE) {
				rxEscape = true;
			} else {
				// Example: 7E 03 7D 5E 7E hands on the two bytes 03 7E.
				rxFrame.write(rxEscape ? data[i] ^ 0x20 : data[i]);
				rxEscape = false;
			}
		}
	}
}
