/*
 * Holds one scanned device's address, vendor index, serial bytes and type, plus whether the latest
 * scan saw it. Vendor codes and names are parallel arrays read with the same index. The static
 * sweeps search a Vector of Devices in order and return the first hit, by unique ID or by address.
 * The copy constructor lets a plain Device be rebuilt as a RETDevice or TMADevice.
 */
import java.util.Arrays;
import java.util.Vector;

/*
 * An AISG device found on the bus: HDLC address, vendor, serial number and type
 */
public class Device {
	public static final String[] VDRCODE = { "AN", "KA", "RF", "PW", "HW", "ER", "NK", "ZT" }; /* AISG vendor codes */
	public static final String[] VDRNAME = { "Andrew", "Kathrein", "RFS", "Powerwave", "Huawei",
			"Ericsson", "Nokia", "ZTE" }; /* In VDRCODE order */
	private static final byte RET = 0x01; /* Device type; 0x02 is a TMA */
	private byte addressVal, devType;
	private int vendorCodeIdx;
	private byte[] serialNoVal = new byte[0];
	private boolean foundInBus;

	/*
	 * Empty device, filled in from a scan response
	 */
	public Device() {
	}
	/*
	 * Device with the values of another
	 */
	protected Device(Device d) {
		addressVal = d.addressVal;
		devType = d.devType;
		vendorCodeIdx = d.vendorCodeIdx;
		// The array is shared, not copied, so the copy and the original hold the same serial
		// bytes.
		serialNoVal = d.serialNoVal;
		foundInBus = d.foundInBus;
	}
	/*
	 * Sets the HDLC address
	 */
	public void setAddressVal(byte addr) {
		addressVal = addr;
	}
	/*
	 * Returns the HDLC address
	 */
	public byte getAddressVal() {
		return addressVal;
	}
	/*
	 * Sets the index of the vendor in VDRCODE; VDRCODE.length for an unknown one
	 */
	public void setVendorCodeIdx(int idx) {
		vendorCodeIdx = idx;
	}
	/*
	 * Sets the serial number, the unique ID after the vendor code
	 */
	public void setSerialNoVal(byte[] serial) {
		serialNoVal = serial;
	}
	/*
	 * Sets the device type
	 */
	public void setDevType(byte type) {
		devType = type;
	}
	/*
	 * Sets whether the last scan found the device
	 */
	public void setFoundInBus(boolean found) {
		foundInBus = found;
	}
	/*
	 * True when the last scan found the device
	 */
	public boolean isFoundInBus() {
		return foundInBus;
	}
	/*
	 * True for a RET, false for a TMA
	 */
	public boolean isRET() {
		// Any type other than 0x01 counts as not a RET.
		return devType == RET;
	}
	/*
	 * Vendor code and serial number as text
	 */
	public String getUniqueIDString() {
		// Example: index 1 with serial "0001" gives KA0001, and index VDRCODE.length gives ??0001.
		// The bytes are decoded with the platform default charset.
		String vendor = (vendorCodeIdx < VDRCODE.length) ? VDRCODE[vendorCodeIdx] : "??";
		return vendor + new String(serialNoVal);
	}
	/*
	 * Index of the device with this serial number and vendor, or -1
	 */
	public static int sweepManagedDevicesByUniqueID(Vector devices, byte[] serial, int vendorIdx) {
		for (int i = 0; i < devices.size(); i++) {
			Device d = (Device) devices.elementAt(i);
			// Arrays.equals compares contents. Two devices that both carry the unknown index
			// VDRCODE.length match on equal serials alone.
			if ((d.vendorCodeIdx == vendorIdx) && Arrays.equals(d.serialNoVal, serial)) {
				return i;
			}
		}
		return -1;
	}
	/*
	 * Index of the device with this HDLC address, or -1
	 */
	public static int sweepManagedDevicesByAddress(Vector devices, byte address) {
		for (int i = 0; i < devices.size(); i++) {
			// When several devices share an address, only the first is ever returned.
			if (((Device) devices.elementAt(i)).addressVal == address) {
				return i;
			}
		}
		return -1;
	}
}
