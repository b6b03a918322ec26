import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;

import org.junit.Before;
import org.junit.Test;

/*
 * The frames and the rules by which BusScanProcess adds and refreshes devices
 */
public class BusScanProcessTest {
	private Vector devices = new Vector();
	private DefaultListModel list = new DefaultListModel();
	private FrameHistory rsp = new FrameHistory();
	private JLabel subTitle = new JLabel();
	private BusScanProcess scan;

	/*
	 * A scan on a port that does not exist hands BusScanProcess the device vector, list and display
	 */
	@Before
	public void scanOnMissingPort() throws InterruptedException {
		SerialParameters parameters = new SerialParameters();
		parameters.setPortName("/dev/no-such-port");
		scan = new BusScanProcess(parameters, devices, list, new JList(list), new JLabel(),
				new JProgressBar(), new FrameHistory(), rsp, new JButton(), new JButton(),
				new JButton(), new JLabel(), subTitle, new JLabel(), new JLabel());
		scan.join(5000);
	}
	/*
	 * XID device-scan response with its FCS
	 */
	private static byte[] response(String id, int address, int type) {
		String body = "\u0001" + (char) id.length() + id + "\u0002\u0001" + (char) address
				+ "\u0004\u0001" + (char) type;
		String head = (char) address + "\u0073\u0081\u00F0" + (char) body.length();
		return FCSProcess.fcsTx((head + body).getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void missingPortEndsTheScanAtTheOpen() {
		assertFalse(scan.isAlive());
		assertEquals("Searching for devices from 8 known vendors", subTitle.getText());
		assertTrue(devices.isEmpty());
	}

	@Test
	public void fcsMatchesItsCheckValue() {
		byte[] framed = FCSProcess.fcsTx("123456789".getBytes(StandardCharsets.US_ASCII));
		assertEquals(0x6E, framed[9] & 0xFF);
		assertEquals(0x90, framed[10] & 0xFF);
		assertTrue(FCSProcess.fcsRx(framed));
		framed[3] ^= 0x01;
		assertFalse(FCSProcess.fcsRx(framed));
		assertFalse(FCSProcess.fcsRx(new byte[] { 0x12, 0x34 }));
	}

	@Test
	public void deviceScanFrame() {
		byte[] frame = AISGCommResp.deviceScanComm(new byte[] { 'K', 'A' },
				new byte[] { (byte) 0xFF, (byte) 0xFF });
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xBF, (byte) 0x81, (byte) 0xF0, 8, 1, 2,
				'K', 'A', 3, 2, (byte) 0xFF, (byte) 0xFF, (byte) 0xEE, (byte) 0xAE }, frame);
	}

	@Test
	public void newDevicesAreAddedAndListed() {
		BusScanProcess.drivenByPortInput(response("KA0001", 3, 1));
		BusScanProcess.drivenByPortInput(response("AN0002", 4, 2));
		BusScanProcess.drivenByPortInput(response("QQ0003", 5, 2));
		assertEquals("[KA0001, AN0002, ??0003]", list.toString());
		assertTrue(devices.get(0) instanceof RETDevice);
		assertTrue(devices.get(1) instanceof TMADevice);
		assertEquals(4, ((Device) devices.get(1)).getAddressVal());
		assertEquals(3, scan.getNumberFound());
	}

	@Test
	public void newDeviceOnATakenAddressGetsZero() {
		BusScanProcess.drivenByPortInput(response("KA0001", 3, 1));
		BusScanProcess.drivenByPortInput(response("KA0002", 3, 1));
		assertEquals(0, ((Device) devices.get(1)).getAddressVal());
		assertTrue(rsp.getText().contains("New Device inserted with address 0x00"));
	}

	@Test
	public void knownDevicesAreRefreshed() {
		BusScanProcess.drivenByPortInput(response("KA0001", 3, 1));
		BusScanProcess.drivenByPortInput(response("KA0002", 3, 1)); /* Stored with 0x00 */
		((Device) devices.get(0)).setFoundInBus(false);
		BusScanProcess.drivenByPortInput(response("KA0001", 9, 1));
		BusScanProcess.drivenByPortInput(response("KA0002", 8, 2));
		assertTrue(((Device) devices.get(0)).isFoundInBus());
		assertEquals(9, ((Device) devices.get(0)).getAddressVal());
		assertTrue(devices.get(1) instanceof TMADevice); /* Type changed: replaced */
		assertEquals(8, ((Device) devices.get(1)).getAddressVal());
		assertEquals(2, list.size());
	}

	@Test
	public void badFcsAndInvalidActivityAddNothing() {
		byte[] frame = response("KA0001", 3, 1);
		frame[frame.length - 1] ^= 0x01;
		BusScanProcess.drivenByPortInput(frame);
		BusScanProcess.drivenByPortInput(BusScanProcess.INVALIDACTIVITY);
		assertTrue(devices.isEmpty());
	}
}
