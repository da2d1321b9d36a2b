/*
 * Sends one command to a card and interprets the reply. Each subclass sets the header fields and
 * supplies the body through getCommandData. send transmits the command over a CardConnection and
 * repeats it once when the card reports a wrong Le, provided the class byte is zero. It then turns
 * the status word into a message or an exception, and answers 61xx replies with GET RESPONSE
 * commands whose data it appends. checkStatus runs before the generic status table, so a subclass
 * can replace that table by setting statusMessage or by throwing.
 */
package apdu.command;

import apdu.error.ApduException;
import app.CardConnection;
import app.error.DataException;
import card.apdu.ResponseApdu;
import card.apdu.SecureChannel;
import lib.common.util.log.core.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ApduCommand {

	/**
	 * Subclasses may overwrite ins, p1, p2 or le after calling super, because send reads these
	 * fields only when it builds the command.
	 */
	protected int cla;
	protected int ins;
	protected int p1;
	protected int p2;
	protected int le;

	/**
	 * Holds the full two-byte status of the last reply, e.g. 0x6A82; statusDetail keeps only the
	 * low byte (SW2), so 0x63C2 gives 0xC2.
	 */
	protected int statusWord;
	protected int statusDetail = 0;

	/**
	 * If checkStatus leaves this non-null without throwing, send skips the generic table and
	 * throws nothing itself.
	 */
	protected String statusMessage = null;

	protected String path = "Command";
	/**
	 * When set through create, send transmits this prebuilt command instead of one built from the
	 * header fields.
	 */
	private SecureChannel secureChannel = null;
	private final Logger logger;
	protected byte[] responseData = null;

	/**
	 * The anonymous subclass has no body and no status checks of its own, so only the generic
	 * table applies.
	 */
	public static ApduCommand create(SecureChannel secureChannel, String path) {
		return new ApduCommand(secureChannel, path) {

			@Override
			protected byte[] getCommandData() {
				return null;
			}
			@Override
			protected void checkStatus() {

				}};
	}
	public void send(CardConnection connector) throws IOException, ApduException {
		logger.log("sending command");
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] commandData = null;
		SecureChannel command = null;
		if (secureChannel == null) {
			commandData = getCommandData();
			command = new SecureChannel(cla, ins, p1, p2, commandData, le);
		} else {
			command = secureChannel;
		}
		ResponseApdu response = connector.transmit(command);
		// Wrong length: repeat the command with the Le reported by the card
		if (response.getSw1() == 0x6c && cla == 0) {
			// Example: SW 0x6C10 resends the same header and body with le 0x10; only one retry is
			// made.
			le = response.getSw2();
			if (secureChannel == null) {
				command = new SecureChannel(cla, ins, p1, p2, commandData, le);
			} else {
				command = new SecureChannel(secureChannel.getCla(), secureChannel.getIns(), secureChannel.getP1(), secureChannel.getP2(), secureChannel.getData(), le);
			}
			response = connector.transmit(command);
		}
		// These are stored before checkStatus so the subclass hook can inspect them.
		statusWord = response.getSw();
		statusDetail = response.getSw2();
		String msg = "SW response " + String.format("0x%04X", statusWord);
		boolean error = true;
		try {
			checkStatus();
			if (statusMessage == null) {
				// Every listed word except 0x9000 leaves error true and ends in an IOException
				// such as "SW response 0x6A82 File or application not found"; 0x6688 and 0x6983
				// throw their own exceptions instead.
				switch(statusWord) {
				case 0x6283:
					statusMessage = "Selected file invalidated";
					break;
				case 0x6300:
					statusMessage = "No information given (NV-Ram changed)";
					break;
				case 0x6581:
					statusMessage = "Memory failure";
					break;
				case 0x6688:
					statusMessage = "Invalid checksum (proprietary)";
					throw new es.gob.ralmetro.apdu.connection.InvalidChecksumException();
				case 0x6700:
					statusMessage = "Wrong length (Lc and/or Le)";
					break;
				case 0x6882:
					statusMessage = "Secure messaging not supported";
					break;
				case 0x6883:
					statusMessage = "Last command of the chain expected";
					break;
				case 0x6884:
					statusMessage = "Command chaining not supported";
					break;
				case 0x6982:
					statusMessage = "Security status not satisfied";
					break;
				case 0x6983:
					statusMessage = "Authentication method blocked";
					throw new DataException();
				case 0x6984:
					statusMessage = "Referenced data reversibly blocked (invalidated)";
					break;
				case 0x6985:
					statusMessage = "Condition of use not satisfied";
					break;
				case 0x6986:
					statusMessage = "Command not allowed (no current EF)";
					break;
				case 0x6987:
					statusMessage = "Expected SM data objects missing (e.g. SM-key, SSC)";
					break;
				case 0x6988:
					statusMessage = "SM data objects incorrect (e. g. wrong TLV-structure in command data)";
					break;
				case 0x6a80:
					statusMessage = "Incorrect parameters in the data field";
					break;
				case 0x6a81:
					statusMessage = "Function not supported";
					break;
				case 0x6a82:
					statusMessage = "File or application not found";
					break;
				case 0x6a83:
					statusMessage = "Record not found";
					break;
				case 0x6a84:
					statusMessage = "There is insufficient memory space in record or file";
					break;
				case 0x6a85:
					statusMessage = "Lc inconsistent with TLV structure";
					break;
				case 0x6a86:
					statusMessage = "Incorrect P1 or P2 parameter";
					break;
				case 0x6a87:
					statusMessage = "Lc inconsistent with P1-P2";
					break;
				case 0x6a88:
					statusMessage = "Referenced data not found";
					break;
				case 0x6a89:
					statusMessage = "File already exists";
					break;
				case 0x6a8a:
					statusMessage = "DF name already exists";
					break;
				case 0x6b00:
					statusMessage = "Wrong parameters P1-P2";
					break;
				case 0x6d00:
					statusMessage = "Instruction (INS) not supported";
					break;
				case 0x6e00:
					statusMessage = "Class (CLA) not supported";
					break;
				case 0x6f00:
					statusMessage = "Command aborted – more exact diagnosis not possible (e.g., operating system error)";
					break;
				case 0x9000:
					statusMessage = "Normal operation. Operation successful";
					error = false;
					break;
				default:
					// Any unlisted word lands here and is thrown as an error, except 61xx: the card
					// has more bytes, fetched below with GET RESPONSE.
					error = response.getSw1() != 0x61;
					statusMessage = error ? "Error description not available" : "More response bytes available";
					break;
				}
				if (error) {
					throw new IOException(msg + ((statusMessage == null) ? "" : " " + statusMessage));
				}
			}
		} finally {
			// This runs on every path, so the status is logged even when an exception leaves send.
			logger.log(msg + ((statusMessage != null) ? " " + statusMessage : ""));
		}
		byte[] received = response.getData();
		if (received.length > 0) {
			result.write(received);
		}
		// More data available: fetch it with GET RESPONSE
		if (response.getSw1() == 0x61) {
			// Le is the byte count the card reported in SW2; the nested send can meet 61xx again
			// and fetch further, so the parts are joined in order.
			ApduCommand getResponse = new GetResponseCommand(response.getSw2());
			getResponse.send(connector);
			result.write(getResponse.responseData);
		}
		result.close();
		byte[] data = result.toByteArray();
		// An empty reply keeps any earlier value, such as the flag that VerifyCommand's
		// checkStatus stores for age checks.
		if (data.length > 0) {
			responseData = data;
		}
	}
	/**
	 * It is called once per send before the first transmission, and the Le retry reuses its
	 * result.
	 */
	protected abstract byte[] getCommandData() throws IOException;
	protected abstract void checkStatus() throws IOException;
	public byte[] getResponseData() {
		return responseData;
	}
	private ApduCommand(SecureChannel secureChannel, String path) {
		this.secureChannel = secureChannel;
		this.path += "." + path;
		logger = new Logger(this.path);
	}
	protected ApduCommand(String path) {
		this(0x00, 0x00, 0x00, 0x00, 0, path);
	}

	protected ApduCommand(int ins, int p1, int p2, String path) {
		this(0x00, ins, p1, p2, 0, path);
	}

	protected ApduCommand(int cla, int ins, int p1, int p2, String path) {
		this(cla, ins, p1, p2, 0, path);
	}

	/**
	 * Every other constructor ends here; the class byte and Le default to zero when not given.
	 */
	protected ApduCommand(int cla, int ins, int p1, int p2, int le, String path) {
		this.cla = cla;
		this.ins = ins;
		this.p1 = p1;
		this.p2 = p2;
		this.le = le;
		this.path += "." + path;
		logger = new Logger(this.path);
	}
}
