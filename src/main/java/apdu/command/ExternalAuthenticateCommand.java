/*
 * Sends the caller's signature as the body and turns three status words into IOExceptions with
 * protocol-specific text, e.g. 0x6300 for a failed signature check; setting a message here also
 * stops the base class's generic table from running.
 */
package apdu.command;

import java.io.IOException;

public class ExternalAuthenticateCommand extends ApduCommand {

	private byte[] signature;

	public ExternalAuthenticateCommand(byte[] signature) {
		super((byte) 0x82, 0x00, 0x00, "ExternalAuthenticate");
		this.signature = signature;
	}

	@Override
	protected byte[] getCommandData() {
		return signature;
	}

	@Override
	protected void checkStatus() throws IOException {
		switch(statusWord) {
		case 0x6300:
			statusMessage = "Warning. Signature verification failed";
			break;
		case 0x6982:
			statusMessage = "Security status not satisfied. The authentication failed as the current authentication level of the terminal does not allow to use Terminal Authentication (e.g. Terminal Authentication was already performed, etc.)";
			break;
		case 0x6985:
			statusMessage = "Conditions of use not satisfied. Terminal type set by PACE does not match terminal type contained in certificate chain";
			break;
		}
		if (statusMessage != null) {
			throw new IOException(statusMessage);
		}
	}
}
