/*
 * Remote electrical tilt unit
 */
public class RETDevice extends Device {
	/*
	 * RET with the values of the scanned device
	 */
	public RETDevice(Device d) {
		// Copies every field from d and shares its serial number array.
		super(d);
	}
}
