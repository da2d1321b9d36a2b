package es.gob.ralmetro.crypto;

import es.gob.ralmetro.jca.JcaCryptoHelper;

/** Utilidad criptografica por defecto; la misma instancia sirve a los dos modelos de tarjeta. */
public class DefaultCryptoHelper extends JcaCryptoHelper {
}
