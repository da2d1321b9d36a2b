/*
 * Selects a file by identifier or by name, sending the caller's bytes as the body; the mode sets
 * P1 to 0x00 or 0x04, and no extra status checks are made.
 */
package apdu.command;

public class SelectFileCommand extends ApduCommand {

	public enum SelectMode
	{
		BY_ID, BY_NAME
	}

	private byte[] fileIdentifier;

	public SelectFileCommand(SelectMode mode, byte[] fileIdentifier) {
		super((byte) 0xa4, 0x00, 0x00, "SelectFile");
		this.fileIdentifier = fileIdentifier;
		switch (mode) {
		case BY_ID:
			p1 = 0x00;
			break;
		case BY_NAME:
			p1 = 0x04;
			break;
		}
	}

	@Override
	protected byte[] getCommandData() {
		return fileIdentifier;
	}

	@Override
	protected void checkStatus() {}
}
