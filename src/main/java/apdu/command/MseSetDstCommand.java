/*
 * Joins up to three optional DER objects into the body, always in this order: algorithm under tag
 * 0, public key under tag 3, key reference under tag 4. DstType picks P1, and a 0x6A88 reply is
 * reported as a missing public key.
 */
package apdu.command;

import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DEROctetString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MseSetDstCommand extends ApduCommand {

	public enum DstType {
		DST_V,
		DST_C
	}

	/**
	 * Each field is null until its setter runs; null fields are skipped in the body, and a
	 * repeated setter call replaces the earlier encoding.
	 */
	private byte[] algorithm = null;
	private byte[] publicKey = null;
	private byte[] keyRef = null;

	public MseSetDstCommand(DstType dstType) {
		super(0x22, 0x00, (byte) 0xB6, "MSESetDST");
		// DST_V and DST_C differ only in P1.
		switch (dstType) {
		case DST_V:
			p1 = (byte) 0x81;
			break;
		case DST_C:
			p1 = 0x41;
			break;
		}
	}

	@Override
	protected byte[] getCommandData() throws IOException {
		ByteArrayOutputStream cmdData = new ByteArrayOutputStream();
		if (algorithm != null) {
			cmdData.write(algorithm);
		}
		if (publicKey != null) {
			cmdData.write(publicKey);
		}
		if (keyRef != null) {
			cmdData.write(keyRef);
		}
		return cmdData.toByteArray();
	}

	@Override
	protected void checkStatus() throws IOException {
		if (statusWord == 0x6a88) {
			statusMessage = "Referenced data not found. The selection failed as the public key is not available";
			throw new IOException(statusMessage);
		}
	}

	public void setAlgorithm(byte[] algorithm) throws IOException {
		DERTaggedObject algoTag = new DERTaggedObject(false, 0, new DEROctetString(algorithm));
		this.algorithm = algoTag.getEncoded("DER");
	}

	public void setKeyReference(byte[] reference) throws IOException {
		DERTaggedObject keyRefTag = new DERTaggedObject(false, 4, new DEROctetString(reference));
		keyRef = keyRefTag.getEncoded("DER");
	}

	public void setPublicKey(byte[] publickey) throws IOException {
		DERTaggedObject publicKeyTag = new DERTaggedObject(false, 3, new DEROctetString(publickey));
		this.publicKey = publicKeyTag.getEncoded("DER");
	}
}
