/*
 * Thrown when the serial port can't be opened
 */
public class SerialConnectionException extends Exception {
	/*
	 * Exception with the reason
	 */
	public SerialConnectionException(String msg) {
		// The message names the port, as openConnection builds it.
		super(msg);
	}
}
