/*
 * Requests a challenge with no body and Le fixed at 8 bytes; the reply comes back through
 * getResponseData.
 */
package apdu.command;

public class GetChallengeCommand extends ApduCommand {

	public GetChallengeCommand() {
		super((byte) 0x84, 0x00, 0x00, "GetChallenge");
		le = 0x8;
	}

	@Override
	protected byte[] getCommandData() {
		return null;
	}

	@Override
	protected void checkStatus() {}
}
