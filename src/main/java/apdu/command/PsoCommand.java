/*
 * Builds one of two operations whose header depends on the operation and on the decryption flag;
 * the body is whatever setData stored, and status checks apply only to Compute_Digital_Signature.
 */
package apdu.command;

import java.io.IOException;

public class PsoCommand extends ApduCommand {

	public enum PsoOperation {
		Verify_Certificate,
		Compute_Digital_Signature;
	}

	private PsoOperation operation;
	private byte[] data;

	public PsoCommand(PsoOperation operation, boolean decryption) {
		super("PSO");
		this.operation = operation;
		// Example: Compute_Digital_Signature with decryption true gives INS 0x2b, P1 0x02, P2
		// 0x00, while Verify_Certificate only switches P2 between 0xbe and 0xae.
		switch (operation) {
		case Verify_Certificate:
			ins = 0x2a;
			p1 = 0x00;
			p2 = (decryption) ? 0xbe : 0xae;
			break;
		case Compute_Digital_Signature:
			ins = (decryption) ? 0x2b : 0x2a;
			p1 = (decryption) ? 0x02 : 0x9e;
			p2 = (decryption) ? 0x00 : 0x9a;
			break;
		}
	}

	@Override
	protected byte[] getCommandData() {
		return data;
	}

	@Override
	protected void checkStatus() throws IOException {
		if (operation == PsoOperation.Compute_Digital_Signature) {
			if (statusWord == 0x6982) {
				statusMessage = "Security status not satisfied. The terminal is not authorized to perform the protocol";
				throw new IOException(statusMessage);
			} else if (statusWord == 0x6A80) {
				statusMessage = "Incorrect parameters in data field. Provided data is invalid";
				throw new IOException(statusMessage);
			}
		}
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
