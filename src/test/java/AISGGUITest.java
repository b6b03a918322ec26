/*
 * Runs real scans through the main window. A socat pty pair connects it to the program in
 * stubs/AISGBus.java, which answers on the other end. Before any test runs, socat starts, the test
 * waits for the pty link, and the bus program starts and must print its first line. Each test
 * clicks buttons, then polls labels or joins the scan thread and checks the widgets. The bus and
 * pty pair are shared by all tests, but each test gets a fresh window and device vector.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/*
 * Scans through the main window's "Scan bus" button, against the stand-in bus of
 * stubs/ on a socat pty pair
 */
public class AISGGUITest {
	/**
	 * This is the text howMany must show while a vendor branch is being deep scanned.
	 */
	private static final String ACTIVITY = "Activity detected! Deep scanning vendor branch";
	private static Process socat, bus;
	private static String port;
	/**
	 * JUnit creates one instance per test, so every test starts with a new window.
	 */
	private AISGGUI gui = new AISGGUI();

	/*
	 * Lowers the frame delay before BusScanProcess loads, and starts the pty pair and the stand-in bus
	 */
	@BeforeClass
	public static void startBus() throws Exception {
		AISGGUI.InterframeDelay = 10;
		File dir = Files.createTempDirectory("aisg").toFile();
		port = dir + "/port";
		// raw and echo=0 pass bytes unchanged and echo nothing. An echo would send each scan frame
		// straight back to the scanner.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dir + "/bus",
				"pty,raw,echo=0,link=" + port).start();
		// Polls up to 100 × 50 ms = 5 s for the link to appear.
		for (int i = 0; i < 100 && !new File(port).exists(); i++) {
			Thread.sleep(50);
		}
		// Three devices: AN1234 at address 3 as a RET, AN1235 at 4 as a TMA, and KA77 at 126
		// (0x7E) as a TMA. Error output is merged into the same stream so the assertion can report
		// it.
		bus = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				"target/classes", "stubs/AISGBus.java", dir + "/bus", "AN1234:3:1", "AN1235:4:2",
				"KA77:126:2").redirectErrorStream(true).start();
		// readLine blocks until the bus program prints its first line.
		String ready = new BufferedReader(new InputStreamReader(bus.getInputStream())).readLine();
		assertTrue(ready, ready.startsWith("AISG bus stand-in"));
	}

	@AfterClass
	public static void stopBus() {
		bus.destroy();
		socat.destroy();
	}
	/*
	 * Clicks "Scan bus" with the pair's free end in the port field
	 */
	private void scanBus() {
		gui.portField.setText(port);
		gui.scanButton.doClick();
	}
	/*
	 * Waits for the scan's vendor label to show the vendor's name and its deep scan
	 */
	private void waitForDeepScan(int vendor) throws InterruptedException {
		// The vendor name must appear first, then the activity text for that vendor.
		waitFor(gui.progressLabel, Device.VDRNAME[vendor]);
		waitFor(gui.howMany, ACTIVITY);
	}
	/*
	 * Waits up to 20 s for the label to read the text
	 */
	private static void waitFor(JLabel label, String text) throws InterruptedException {
		// Polls up to 2000 × 10 ms. On timeout the assertion shows the label's last text.
		for (int i = 0; i < 2000 && !text.equals(label.getText()); i++) {
			Thread.sleep(10);
		}
		assertEquals(text, label.getText());
	}

	@Test
	public void scanFindsEveryDevice() throws Exception {
		// Set before the click; the last assertion checks that the scan keeps it.
		gui.parameters.setBaudRate(19200);
		scanBus();
		gui.scan.join(120000);
		assertEquals("Network scan finished!", gui.subTitle.getText());
		assertEquals("Result: 3 devices found.", gui.howMany.getText());
		// The list model prints each device's unique ID in the order stored.
		assertEquals("[AN1234, AN1235, KA77]", gui.devListModel.toString());
		Device ret = (Device) gui.deviceVector.get(0), tma = (Device) gui.deviceVector.get(2);
		assertTrue(ret instanceof RETDevice);
		assertEquals(3, ret.getAddressVal());
		assertTrue(gui.deviceVector.get(1) instanceof TMADevice);
		assertTrue(tma instanceof TMADevice);
		// Address 126 is 0x7E, so it only arrives intact if escaping works on both sides.
		assertEquals(0x7E, tma.getAddressVal()); /* Escaped on the line */
		assertEquals(100, gui.progressBar.getValue());
		assertEquals(19200, gui.parameters.getBaudRate());
		// Once the scan ends, the button no longer reads Stop, so this click disposes the window.
		gui.cancelButton.doClick(); /* Close */
		assertFalse(gui.scanWindow.isDisplayable());
	}

	@Test
	public void skipEndsTheBranchAndBackRescansThePreviousVendor() throws Exception {
		scanBus();
		waitForDeepScan(0);
		gui.skipButton.doClick();
		waitForDeepScan(1);
		gui.backButton.doClick();
		waitForDeepScan(0);
		gui.skipButton.doClick();
		waitForDeepScan(1);
		gui.skipButton.doClick();
		gui.scan.join(20000);
		// Keeps only the lines containing " from ", and the replace shortens "X bus for devices
		// from Y" to "X Y". Skip finishes Andrew. Back restarts Andrew without finishing Kathrein.
		// Skip finishes Andrew again, the next skip finishes Kathrein, and RFS then finishes on
		// its own.
		String[] lines = gui.cmdHistory.getText().split("\n");
		String messages = "";
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].contains(" from ")) {
				messages += lines[i].replaceAll(" bus for devices from", "") + "; ";
			}
		}
		assertTrue(messages, messages.startsWith("Finished scanning Andrew; Scanning Andrew; "
				+ "Finished scanning Andrew; Finished scanning Kathrein; Finished scanning RFS; "));
	}

	@Test
	public void stopEndsTheScanAndClosesThePort() throws Exception {
		scanBus();
		waitForDeepScan(0);
		// A click on the event thread blocks until the modal box closes. The test thread therefore
		// polls for up to 500 × 10 ms for a showing JDialog and disposes it, which lets the click
		// return.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				gui.cancelButton.doClick(); /* Stop: its message box is modal */
			}
		});
		JDialog box = null;
		for (int i = 0; i < 500 && box == null; i++) {
			Thread.sleep(10);
			Window[] windows = Window.getWindows();
			for (int w = 0; w < windows.length; w++) {
				if ((windows[w] instanceof JDialog) && windows[w].isShowing()) {
					box = (JDialog) windows[w];
				}
			}
		}
		// If no dialog showed in time, box is still null and the test fails here.
		box.dispose();
		gui.scan.join(5000);
		assertFalse(gui.scan.isAlive());
		// The test passes only if a fresh connection with the same parameters opens once the scan
		// has ended.
		BusScanSerialConnection again = new BusScanSerialConnection(gui.parameters);
		again.openConnection(); /* Throws while the scan holds the port */
		again.closeConnection();
	}
}
