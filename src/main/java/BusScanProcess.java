import java.awt.Color;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

/*
 * Bus scanning class responsible for generating and setting up the AISG port for
 * searching for devices by sending XID's and processing their respective XID Responses
 */
public class BusScanProcess extends Thread {
	public static final byte[] INVALIDACTIVITY = {
			(byte) 0xCA, (byte) 0xFE }; /* Frame discarded as invalid activity */
	private static final byte[] VENDORMASK = { (byte) 0xFF, (byte) 0xFF }; /* Mask covering the two vendor code bytes */
	public static final long WAITFORRESPONSE = AISGGUI.InterframeDelay; /* Millisecond delay between XID requests */
	public static final int CHANGECOLOUR = 2; /* Number of frames required to change colour */
	private static final byte SWITCHOFF = 0;
	private static final Color BGND = new Color(204, 204, 204), /* LabelDead colour */
			COLOR_1 = new Color(204, 0, 0), COLOR_2 = new Color(255, 255, 0); /* LabelActive colour */
	private static boolean scanThroughBranch = false; /* Flag for XID vendor code dived process */
	private SerialParameters parameters;
	private static Vector deviceVector; /* App Device System Database */
	private BusScanSerialConnection connection; /* SerialConnection implementation */
	private FrameHistory cmdHistory; /* Frame history display out */
	private static FrameHistory rspHistory; /* Frame history display in */
	private static DefaultListModel devListModel; /* List Frame display */
	private static JList devList; /* Devices List */
	private JLabel progressLabel, subTitle, howMany, vdrSelection, waitNotice; /* To show what's running */
	private JProgressBar progressBar; /* Visual progress */
	private JButton cancelButton, /* Stop or Close according situation */
			skipButton, /* Skip current vendor branch scan */
			backButton; /* Repeat the last scanned vendor branch proc */
	private long startTime = 0, endTime = 0; /* Meter Procedure Duration */
	private static int devFound = 0; /* Device found Counter */
	private int sentFrames = 0, /* To change from idle to LabelActive colours */
			oldBaudRate; /* Baud rate restored after the scan */

	/**
	 * These are static so the button handlers can set them without a reference to the running
	 * scan.
	 */
	private static boolean skipFlag = false, backFlag = false; /* Flags set when skip or go back vendor buttons hit */

	/*
	 * Class init
	 */
	public BusScanProcess(SerialParameters sP, Vector devVectorAux,
			DefaultListModel devListModelAux, JList devListAux, JLabel lblP, JProgressBar jProgBar,
			FrameHistory cmdLog, FrameHistory rspLog, JButton cancelBttn, JButton skipBttn,
			JButton backBttn, JLabel vdrLbl, JLabel subTLBL, JLabel hmanyLbl, JLabel wait) {
		parameters = sP;
		deviceVector = devVectorAux;
		devListModel = devListModelAux;
		devList = devListAux;
		progressLabel = lblP;
		progressBar = jProgBar;
		cmdHistory = cmdLog;
		rspHistory = rspLog;
		subTitle = subTLBL;
		howMany = hmanyLbl;
		waitNotice = wait;
		cancelButton = cancelBttn;
		skipButton = skipBttn;
		backButton = backBttn;
		vdrSelection = vdrLbl;
		progressBar.setStringPainted(true);
		oldBaudRate = parameters.getBaudRate();
		// The scan always runs at 9600. The previous rate is restored only when the vendor loop
		// completes.
		parameters.setBaudRate(9600);
		start();
	}
	/*
	 * Scans the bus vendor by vendor for responding devices
	 */
	public synchronized void run() {
		devFound = 0;
		for (int i = 0; i < deviceVector.size(); i++) { /* Stored devices count again once found in this scan */
			((Device) deviceVector.elementAt(i)).setFoundInBus(false);
		}
		sentFrames = 0;
		waitNotice.setForeground(COLOR_1);
		subTitle.setText("Searching for devices from " + Device.VDRCODE.length
				+ " known vendors");
		progressLabel.setText("");
		howMany.setText("");
		progressBar.setValue(SWITCHOFF);
		skipButton.setVisible(true);
		backButton.setVisible(true);
		vdrSelection.setVisible(true);
		cancelButton.setText("Stop");
		connection = new BusScanSerialConnection(parameters);
		try {
			connection.openConnection();
		} catch (SerialConnectionException e) {
			System.out
					.println("Error on Serial Communications! BusScanSerialConnection couldn't be opened");
			e.printStackTrace();
			/*
			 * Serial Exception thrown on corrupt serial port selection
			 */
			return;
		}
		startTime = System.currentTimeMillis();
		for (int i = 0; i < Device.VDRCODE.length; i++) { /* Loop through every vendor code on the list */
			skipFlag = false;
			backFlag = false;
			byte[] vendorCode = new byte[2];
			for (int k = 0; k < 2; k++) {
				// Every VDRCODE entry needs at least two characters. The cast keeps only the low 8
				// bits of each char.
				vendorCode[k] = (byte) Device.VDRCODE[i].charAt(k);
			}
			progressLabel.setText(Device.VDRNAME[i]);
			howMany.setText("No device from this vendor has been detected");

			switch (vendorActivitySearch(vendorCode)) {
			case 1:
				if(backFlag){
					if(i > 0){
						// Together with the loop's i++, this lands on the previous vendor; from
						// vendor 0 the -1 makes the loop rescan vendor 0. The message below uses
						// i+1, which is that vendor.
						i -= 2;/* go back one vendor */
					}
					else{
						i = -1;
					}
					cmdHistory.updateFrameHistoryMsg("Scanning bus for devices from " + Device.VDRNAME[i+1]);
					break;
				}
				cmdHistory
					.updateFrameHistoryMsg("Finished scanning bus for devices from "
							+ Device.VDRNAME[i]);
				break;
			case 2: /* Stop on serial comm error */
				return;
			}
			// After a go back this uses the lowered i, so the bar moves back too. For example,
			// with 10 vendors, finishing index 2 shows 30.
			progressBar.setValue((int) ((i + 1.0) * (100.0 / Device.VDRCODE.length)));
		}
		endTime = System.currentTimeMillis();
		subTitle.setText("Network scan finished!");
		progressLabel.setText("Search duration: " + getSearchDuration() + "\"");
		howMany.setText("Result: " + devPlural());
		waitNotice.setForeground(BGND);
		skipButton.setVisible(false);
		backButton.setVisible(false);
		vdrSelection.setVisible(false);
		cancelButton.setText("Close");
		connection.closeConnection();
		parameters.setBaudRate(oldBaudRate);
	}
	/*
	 * Method which informs the receiving method respective flag
	 */
	public static void skipCurrentVendor(){
		skipFlag = true;
		scanThroughBranch = false;
	}
	/*
	 * Signal method for search repetition on the previous vendor branch
	 */
	public static void goBackVendor(){
		backFlag = true;
		scanThroughBranch = false;
	}
	/*
	 * Method which return the time taken for searching
	 */
	public String getSearchDuration(){
		if (startTime != 0 && endTime != 0) {
			// For example, 12345 ms gives "12.345".
			return Double.toString((endTime - startTime) / 1000.0);
		}
		return "NA";
	}
	/*
	 * Method which returns the number of TMA/RETs detected in the current search
	 * or since last Search
	 */
	public int getNumberFound(){
		return devFound;
	}
	
	/*
	 * Method returning plural if more than one TMA/RET is detected 
	 */
	private String devPlural(){
		switch (devFound) {
		case 0:
			return "no devices found.";
		case 1:
			return "1 device found.";
		default:
			return "" + devFound + " devices found.";
		}
	}
	/*
	 * Method called by cancelBttn
	 */
	public void cancelProcedure() {
		// Closing the connection makes the scan's next send find it closed, so
		// vendorActivitySearch returns 2 and run ends.
		if ((connection != null) && (connection.isOpen())) {
			connection.closeConnection();
			waitNotice.setForeground(BGND);
			JOptionPane.showMessageDialog(null, "Process stopped, "
					+ devPlural(), "Scan stopped",
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/*
	 * Method which sends AISG requests and Fires up the vendor through branch search
	 * according Responses up until address Received. Only probes the first 2
	 * Bytes of Unique Identifier, aka vendorCode attached to the checkVendor 
	 * response frame
	 */
	private int vendorActivitySearch(byte[] vendorCode) {
		int startVal = progressBar.getValue();
		int dataLength = 17; /* Bytes following the vendor code */
		// There are 2 vendor bytes and 17 zeros. The mask covers only the vendor bytes, so any
		// device of that vendor should answer.
		byte[] data = new byte[2 + dataLength], mask = new byte[2 + dataLength];
		System.arraycopy(vendorCode, 0, data, 0, 2);
		System.arraycopy(VENDORMASK, 0, mask, 0, 2);
		for (int j = 0; j < dataLength; j++) {
			data[j + 2] = 0x00;
			mask[j + 2] = 0x00;
		}
		byte[] echo = AISGCommResp.deviceScanComm(data, mask);
		if ((connection != null) && (connection.isOpen())) {
			connection.sendFrame(echo);
			sentFrames++;
			// The counter must exceed 2, so the notice colour swaps every third frame.
			if(sentFrames > CHANGECOLOUR){
				sentFrames = 0;
				// The identity comparison holds because only the COLOR_1, COLOR_2 and BGND
				// constants are ever set on this label.
				if(waitNotice.getForeground() == COLOR_1){
					waitNotice.setForeground(COLOR_2);
				}
				else{
					waitNotice.setForeground(COLOR_1);
				}
			}
			try {
				Thread.sleep(WAITFORRESPONSE);
			} catch (InterruptedException e) { /* Intentional pause between frames */
				System.out
						.println("Occured in sleep thread on vendoractivitysearch");
				e.printStackTrace();
			}
			// The flag is raised by drivenByPortInput during the sleep above, and it is reset here
			// before the branch is deep scanned.
			if (scanThroughBranch) {
				scanThroughBranch = false;
				howMany.setText("Activity detected! Deep scanning vendor branch");
				cmdHistory.updateFrameHistory(echo);
				switch(serialNumberActivitySearch(data,mask)){
				case 2: /* Serial Comm Error */
					return 2;
				}
			}
			// This is 100 / VDRCODE.length in integer percent; for example 10 vendors give 10. It
			// is added to the value read on entry.
			progressBar.setValue(startVal + (int) (100.0 * dataLength / (dataLength * Device.VDRCODE.length)));
			return 1; /* Successful deep scan */
		}
		return 2; /* Serial Communications not estabilished */
	}
	/*
	 * Method which sweeps the serial number of the current vendor branch two
	 * digits at a time, from the last byte back towards the vendor code, until
	 * done or until the skip or go back flags are set.
	 */
	private int serialNumberActivitySearch(byte[] squelchedData, byte[] squelchedMask) {
		// These are the ASCII digits '0' to '9'; only numeric serial characters are probed.
		byte[] candidateValues = {0x30, 0x31,0x32,0x33,0x34,0x35,0x36,0x37,0x38,0x39}; 
		int status = 1;
		byte [] data = new byte [squelchedData.length], 
			mask = new byte [squelchedMask.length];
		int start = 0; /* Start data mask search by entry value 0 regardless how many entries static at begin of array */
		int offset = 1; /* Offset for pair of digits search */
		System.arraycopy(squelchedData, 0, data, 0, squelchedData.length);
		System.arraycopy(squelchedMask, 0, mask, 0, squelchedMask.length);
		// The post-decrement test lets the body see idx from data.length-1 down to 4. Each pass
		// pins idx and idx-1 and moves down by one, so consecutive passes overlap by one byte.
		for(int idx = data.length; idx-- > 4 && !skipFlag && !backFlag; ) {
			mask[idx] = VENDORMASK[1];
			mask[idx - offset] = VENDORMASK[1];
			for(int firstDigitIdx = start; firstDigitIdx < candidateValues.length; firstDigitIdx++){ /* Digits only */
				data[idx - offset] = candidateValues[firstDigitIdx];
				mask[idx - offset] = VENDORMASK[1]; 
				// With start at 0, each pass sends 10 x 10 = 100 frames. Skip and back are only
				// checked between passes, so the current pair always finishes first.
				for(int secondDigitIdx = start; secondDigitIdx < candidateValues.length; secondDigitIdx++){
					data[idx] = candidateValues[secondDigitIdx];
					byte[] echo = AISGCommResp.deviceScanComm(data, mask);
					if ((connection != null) && (connection.isOpen())) {
							connection.sendFrame(echo);
						sentFrames++;
						if(sentFrames > CHANGECOLOUR){
							sentFrames = 0;
							if(waitNotice.getForeground() == COLOR_1){
								waitNotice.setForeground(COLOR_2);
							}
							else{
								waitNotice.setForeground(COLOR_1);
							}
						}
						try {
							Thread.sleep(WAITFORRESPONSE);
						} catch (InterruptedException e) { /* Intentional pause between frames */
							System.out
									.println("Occured in sleep thread on serialnumberactivitysearch");
							e.printStackTrace();
						}
						if (scanThroughBranch) {
							scanThroughBranch = false;
							cmdHistory.updateFrameHistory(echo);
						}
					}
					else {
						status = 2; /* Report back serial comm error! */
					}
				}
			}
			// Clearing both bytes and their mask bits leaves only the vendor code plus one digit
			// pair constrained at any time.
			data[idx - offset] = 0x00;
			mask[idx - offset] = 0x00;
			data[idx] = 0x00;
			mask[idx] = 0x00; 
		}
		return status;
		
	}

	/*
	 * Method triggered by response in order to fill a devList JList & adding to reference Vector
	 */
	public synchronized static void drivenByPortInput(byte[] frame) {
		if ((!arrayEquals(frame, INVALIDACTIVITY))
				&& (FCSProcess.fcsRx(frame))) { /* Discard the invalid activity frame */
			processValidFrame(frame);
		}
		// This is set for every incoming frame, invalid or garbled ones included, because any
		// reply shows that some device matched the mask just sent.
		scanThroughBranch = true; /* Response received, continue searching through current vendor code branch */
	}

	private static void processValidFrame(byte[] frame){
		if ((frame.length > 4)
				&& (frame[1] == 0x73)
				&& (frame[2] == (byte) 0x81)
				&& (frame[3] == (byte) 0xF0)) {
			rspHistory.updateFrameHistory(frame);
			Device devAux = new Device();
			int id = 0, addr = 0, type = 0;
			// Byte 4, taken as unsigned, is the parameter data length that starts at index 5.
			int dataTotal = frame[4] & 0xFF;
			for (int iter = 5, paramLength = 0; iter < dataTotal
					+ 5 && iter + 1 < frame.length; iter++, iter += paramLength + 1) { /* Check response frame parameters: id, length, value */
				paramLength = frame[iter + 1] & 0xFF;
				switch (frame[iter] & 0x00FF) {
				case 1:
					id = iter;
					break;
				case 2:
					addr = iter;
					break;
				case 4:
					type = iter;
					break;
				default:
					System.out
							.println("Warning, unknown parameter in XID DevScan Response: "
									+ (frame[iter] & 0x00FF));
					break;
				}
			}
			if ((id != 0) && (addr != 0)) {
				// The address parameter's value byte must equal the frame's address byte 0.
				if ((addr + 2 >= frame.length) || (frame[0] != frame[addr
						+ 2])) { /* Address and received address coherency */
					return;
				}
				devAux.setAddressVal(frame[0]);
				int aux = id + 1;
				int idLength = frame[aux++] & 0x00FF;
				// The identifier must hold at least the two vendor bytes. The remaining idLength -
				// 2 bytes become the unique identifier.
				if ((idLength < 2) || (aux + idLength > frame.length)) {
					return;
				}
				byte[] vdrBuff = new byte[2];
				System.arraycopy(frame, aux, vdrBuff, 0, 2);
				aux += 2;
				String actualVendor = new String(vdrBuff);
				int vdrIdx = 0;
				// This ends at VDRCODE.length when the vendor code is not in the known list.
				while (vdrIdx < Device.VDRCODE.length
						&& (!(Device.VDRCODE[vdrIdx].equals(actualVendor)))) {
					vdrIdx++;
				}
				byte[] uniqueIdentifier = new byte[idLength - 2];
				System.arraycopy(frame, aux, uniqueIdentifier, 0, idLength - 2);
				devAux.setVendorCodeIdx(vdrIdx);
				devAux.setSerialNoVal(uniqueIdentifier);
				if ((type != 0) && (type + 2 < frame.length)) {
					devAux.setDevType(frame[type + 2]);
				}
				devAux.setFoundInBus(true);
				int sweepIdxUnqID = Device.sweepManagedDevicesByUniqueID(deviceVector, uniqueIdentifier, vdrIdx);
				/* Unknown device: insert it in the database and the list */
				if (sweepIdxUnqID == -1) {
					devFound++;
					int sweepIdxAddr = Device.sweepManagedDevicesByAddress(
							deviceVector, devAux.getAddressVal());
					// A new device whose address is already taken gets address 0x00 instead.
					if (sweepIdxAddr != -1) { /* Message if address exists for different uniqueID */
						rspHistory
								.updateFrameHistoryMsg("Warning: Received a response from an unknown device with known address. New Device inserted with address 0x00");
						devAux.setAddressVal((byte) 0x00);
					}
					if (devAux.isRET()) {
						RETDevice ret = new RETDevice(devAux);
						deviceVector.addElement(ret);
						devListModel.addElement(ret.getUniqueIDString());
					} else {
						TMADevice tma = new TMADevice(devAux);
						deviceVector.addElement(tma);
						devListModel.addElement(tma.getUniqueIDString());
					}
				} else { /* Known device: refresh its attributes */
					if (!((Device) deviceVector.elementAt(sweepIdxUnqID))
							.isFoundInBus()) {
						devFound++;
						((Device) deviceVector.elementAt(sweepIdxUnqID))
								.setFoundInBus(true);
					}
					// A known device stored with address 0x00 keeps it, and any other takes the
					// received address.
					if (((Device) deviceVector.elementAt(sweepIdxUnqID))
							.getAddressVal() != 0x00) {
						((Device) deviceVector.elementAt(sweepIdxUnqID))
								.setAddressVal(devAux.getAddressVal());
					}
					// When the type changes, the entry is replaced by a new object built from the
					// response. The list model entry is left as it was.
					if (((Device) deviceVector.elementAt(sweepIdxUnqID)).isRET()) {
						if (!(devAux.isRET())) {
							deviceVector.setElementAt(new TMADevice(devAux),
									sweepIdxUnqID);
						}
					} else if (devAux.isRET()) {
						deviceVector.setElementAt(new RETDevice(devAux),
								sweepIdxUnqID);
					}
				}
			}
		}
	
	}

	/*
	 * method which compares two arrays, in this case, in case of Invalid
	 * Parameters signalled frame
	 */
	private static boolean arrayEquals(byte[] arrayA, byte[] arrayB) {
		boolean equal = true;
		// Arrays of different length are never equal.
		if (arrayA.length == arrayB.length) {
			for (int i = 0; i < arrayA.length; i++) {
				if (arrayA[i] != arrayB[i]) {
					return false;
				}
			}
		} else {
			equal = false;
		}
		return equal;
	}

}
