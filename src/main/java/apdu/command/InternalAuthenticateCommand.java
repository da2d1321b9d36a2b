/*
 * Sends the challenge followed by the random number as one body, with no extra status checks.
 */
package apdu.command;

public class InternalAuthenticateCommand extends ApduCommand {

	private byte[] challengeData;

	public InternalAuthenticateCommand(byte[] challenge, byte[] randomNumber) {
		super((byte) 0x88, 0x00, 0x00, "InternalAuthenticate");
		// Example: an 8-byte challenge and an 8-byte random number give a 16-byte body, challenge
		// first.
		challengeData = new byte[challenge.length + randomNumber.length];
		System.arraycopy(challenge, 0, challengeData, 0, challenge.length);
		System.arraycopy(randomNumber, 0, challengeData, challenge.length, randomNumber.length);
	}

	@Override
	protected byte[] getCommandData() {
		return challengeData;
	}

	@Override
	protected void checkStatus() {}
}
