/*
 * Sends a DER-encoded AuthenticationData object as the body and sets class byte 0x10 when
 * chainingBit is true; a 0x6984 reply is reported as a deactivated password.
 */
package apdu.command;

import app.asn1.AuthenticationData;

import java.io.IOException;

public class GeneralAuthenticateCommand extends ApduCommand {

	private byte[] authData;

	public GeneralAuthenticateCommand(boolean chainingBit, AuthenticationData authObject) throws IOException {
		super((chainingBit) ? 0x10 : 0x00, (byte) 0x86, 0x00, 0x00, "GeneralAuthenticate");
		authData = authObject.toASN1Primitive().getEncoded("DER");
	}
	@Override
	protected byte[] getCommandData() {
		return authData;
	}

	@Override
	protected void checkStatus() throws IOException {
		if (statusWord == 0x6984) {
			statusMessage = "Reference data not usable. The password is deactivated";
			throw new IOException(statusMessage);
		}
	}
}
