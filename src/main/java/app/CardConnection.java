package app;

import apdu.error.ApduException;
import card.apdu.ResponseApdu;
import card.apdu.SecureChannel;

import java.io.IOException;

/** Envia una APDU de comando, en claro o ya protegida, y devuelve la respuesta de la tarjeta. */
public interface CardConnection {

	/**
	 * The command goes out as given; the implementation may add protection.
	 */
	ResponseApdu transmit(SecureChannel command) throws IOException, ApduException;
}
