/*
 * Fetches pending reply bytes; send creates it on a 61xx reply with Le taken from SW2.
 */
package apdu.command;

public class GetResponseCommand extends ApduCommand {

	public GetResponseCommand(int le) {
		super((byte) 0xc0, 0x00, 0x00, "GetResponse");
		this.le = le;
	}

	@Override
	protected byte[] getCommandData() {
		return null;
	}

	@Override
	protected void checkStatus() {}
}
