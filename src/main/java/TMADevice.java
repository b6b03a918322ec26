/*
 * Tower mounted amplifier
 */
public class TMADevice extends Device {
	/*
	 * TMA with the values of the scanned device
	 */
	public TMADevice(Device d) {
		// Copies every field from d and shares its serial number array.
		super(d);
	}
}
