package apdu.command;

import app.error.DataException;
import app.error.ErrorCodeException;

/**
 * Verify command for PIN or age verification.
 *
 */
public class VerifyCommand
extends ApduCommand
{
	/**
	 * Template taken by default for the age verification command.
	 */
	final public static byte[] DEFAULT_TEMPLATE = {
		(byte )0x04, (byte) 0x00, (byte) 0x7F, (byte) 0x00, (byte) 0x07, (byte) 0x03, (byte) 0x01, (byte) 0x04, (byte) 0x01,
	};

	/**
	 * Types of verification operations.
	 *
	 */
	public enum VerifyType
	{
		/** Age verification. */
		AGE,
		/** PIN type. */
		PIN
	}

	private byte[] data = null;
	private VerifyType type;

	/**
	 * PIN or age verification command.
	 * @param type Verification type.
	 * @param showHelp	For PIN verification, sets P2 to 0x80.
	 */
	public VerifyCommand(VerifyType type, boolean showHelp)
	{
		super(0x20, 0x00, 0x00, "Verify");
		this.type = type;
		switch (type)
		{
		case PIN:
			p1 = 0x00;
			// Without showHelp P2 stays 0x00.
			if (showHelp)
			{
				p2 = 0x80;
			}
			break;
		case AGE:
			p1 = 0x80;
			// The shared static template is used directly, not a copy.
			data = DEFAULT_TEMPLATE;
			break;
		default:
			break;
		}
	}

	@Override
	protected byte[] getCommandData()
	{
		return data;
	}

	@Override
	protected void checkStatus() {
		// An age status 6300 gets a message, so the base table does not throw it, and the result
		// is stored as one byte: 1 is positive, 0 is negative.
		if (type == VerifyType.AGE) {
			if (statusWord == 0x9000) {
				statusMessage = "Positive age verification response";
				responseData = new byte[] {0x01};
			} else if (statusWord == 0x6300) {
				statusMessage = "Negative age verification response";
				responseData = new byte[] {0x00};
			}
		} else if ((statusWord & 0xfff0) == 0x63c0) {
			// The low nibble is the retry count, e.g. 63C2 means 2 tries left; zero raises
			// DataException instead.
			int retry = statusDetail & 0xf;
			if (retry == 0) {
				throw new DataException();
			}
			throw new ErrorCodeException(retry);
		}
	}

	/**
	 * Copies the data and clears the caller's array.
	 */
	public void setData(byte[] data)
	{
		this.data = new byte [data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
		// Zeroes the caller's array once the copy has been taken.
		for(int i = 0; i < this.data.length; i++) {
			data[i] = 0x00;
		}
	}
}
