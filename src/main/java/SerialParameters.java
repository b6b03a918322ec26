/*
 * Serial port settings kept by the main window across scans
 */
public class SerialParameters {
	/**
	 * Stays empty until the main window copies its port field here on each scan.
	 */
	private String portName = ""; /* e.g. /dev/ttyUSB0 */
	/**
	 * Only setBaudRate changes this, and the main window never calls it.
	 */
	private int baudRate = 9600; /* AISG default */

	/*
	 * Sets the name of the serial port
	 */
	public void setPortName(String name) {
		portName = name;
	}
	/*
	 * Returns the name of the serial port
	 */
	public String getPortName() {
		return portName;
	}
	/*
	 * Sets the baud rate
	 */
	public void setBaudRate(int rate) {
		baudRate = rate;
	}
	/*
	 * Returns the baud rate
	 */
	public int getBaudRate() {
		return baudRate;
	}
}
