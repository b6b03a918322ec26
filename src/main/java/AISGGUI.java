/*
 * A Swing main window that takes a serial port name and, on each "Scan bus" click, opens a scan
 * window. It then hands that window's labels and buttons to a new BusScanProcess, along with the
 * shared device vector, list model and frame histories. The parameters, device vector and list
 * outlive each scan. The scan window fields are overwritten on every click, so they always refer
 * to the latest scan. This class sends no frames itself; the process it starts does the scanning
 * and updates the widgets it was given.
 */
import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/*
 * Main window: the serial port, the devices found and the frames sent and received.
 * "Scan bus" opens a bus scan window and starts a BusScanProcess in it
 */
public class AISGGUI extends JFrame {
	/**
	 * The field is public, static and not final so the tests can lower it.
	 */
	public static long InterframeDelay = 150; /* ms to wait for answers after each frame: ~55 ms on the wire at 9600 baud, then the answer */
	SerialParameters parameters = new SerialParameters();
	/**
	 * Every BusScanProcess receives this vector together with devListModel, so a later scan works
	 * on the devices an earlier one stored.
	 */
	Vector deviceVector = new Vector(); /* Devices found, kept across scans */
	DefaultListModel devListModel = new DefaultListModel();
	JList devList = new JList(devListModel);
	FrameHistory cmdHistory = new FrameHistory(), rspHistory = new FrameHistory();
	JTextField portField = new JTextField(20);
	JButton scanButton = new JButton("Scan bus");
	/* The last bus scan window and its scan */
	JFrame scanWindow;
	JLabel subTitle, progressLabel, howMany, waitNotice, vdrSelection;
	JProgressBar progressBar;
	JButton cancelButton, skipButton, backButton;
	BusScanProcess scan;

	/*
	 * Lays out the main window
	 */
	public AISGGUI() {
		super("AISG bus scan");
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		JPanel top = new JPanel();
		top.add(new JLabel("Serial port:"));
		top.add(portField);
		top.add(scanButton);
		scanButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				scanBus();
			}
		});
		JPanel lists = new JPanel(new GridLayout(1, 3));
		lists.add(titled(new JScrollPane(devList), "Devices"));
		lists.add(titled(new JScrollPane(cmdHistory), "Frames sent"));
		lists.add(titled(new JScrollPane(rspHistory), "Frames received"));
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(lists, BorderLayout.CENTER);
		pack();
	}
	/*
	 * The component with a titled border
	 */
	private static JComponent titled(JComponent c, String title) {
		c.setBorder(BorderFactory.createTitledBorder(title));
		return c;
	}
	/*
	 * Opens a bus scan window on the port named in the field and starts the scan
	 */
	void scanBus() {
		// Only the port name is read per click; the baud rate stays whatever the parameters
		// already hold.
		parameters.setPortName(portField.getText().trim());
		final JFrame window = scanWindow = new JFrame("Bus scan");
		subTitle = new JLabel(" ");
		progressLabel = new JLabel(" ");
		progressBar = new JProgressBar(0, 100);
		howMany = new JLabel(" ");
		waitNotice = new JLabel("Please wait...");
		vdrSelection = new JLabel("Vendor branch:");
		skipButton = new JButton("Skip");
		backButton = new JButton("Back");
		final JButton cancel = cancelButton = new JButton("Stop");
		// Skip and Back call static BusScanProcess methods, so they are not tied to the process of
		// this window.
		skipButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BusScanProcess.skipCurrentVendor();
			}
		});
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BusScanProcess.goBackVendor();
			}
		});
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.add(subTitle);
		panel.add(progressLabel);
		panel.add(progressBar);
		panel.add(howMany);
		panel.add(waitNotice);
		JPanel buttons = new JPanel();
		buttons.add(vdrSelection);
		buttons.add(skipButton);
		buttons.add(backButton);
		buttons.add(cancel);
		panel.add(buttons);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		window.getContentPane().add(panel);
		window.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		window.setSize(420, 260);
		window.setVisible(true);
		// Constructing the process starts the scan, since the tests only join it. The widgets are
		// built first so the process can update them.
		final BusScanProcess process = scan = new BusScanProcess(parameters, deviceVector,
				devListModel, devList, progressLabel, progressBar, cmdHistory, rspHistory, cancel,
				skipButton, backButton, vdrSelection, subTitle, howMany, waitNotice);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button text is the only state this listener reads. While it reads Stop, a
				// click cancels the scan; once the text changes, a click closes the window.
				if (cancel.getText().equals("Stop")) {
					process.cancelProcedure();
				} else {
					window.dispose();
				}
			}
		});
	}
	/*
	 * Opens the main window
	 */
	public static void main(String[] args) {
		// Builds and shows the window on the Swing event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new AISGGUI().setVisible(true);
			}
		});
	}
}
