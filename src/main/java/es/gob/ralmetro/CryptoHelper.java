package es.gob.ralmetro;

/** Utilidad criptografica que se entrega a los modelos de tarjeta. */
public abstract class CryptoHelper {
}
