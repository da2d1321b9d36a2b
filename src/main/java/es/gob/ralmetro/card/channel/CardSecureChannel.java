package es.gob.ralmetro.card.channel;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;

/** Canal seguro con el DNIe. */
public interface CardSecureChannel {

    /** Tipos de canal seguro. */
    enum ChannelType {
        /**
         * The declaration order sets ordinal(); reordering changes any value that depends on it.
         */
        PACE,
        PIN,
        USER,
        AGE_VER,
        EAC_IS,
        EAC_AT,
        EAC_ST,
        /**
         * NONE stands for "no channel". CardCertificateStore.selectChannelKeys rejects it with an
         * ApduConnectionException.
         */
        NONE;

	    /**
	     * Each case returns the same text as name(). The default branch is not reached by the
	     * constants declared here.
	     */
	    @Override
	    public String toString() {
	    	switch(this) {
			case AGE_VER:
				return "AGE_VER"; //$NON-NLS-1$
			case EAC_AT:
				return "EAC_AT"; //$NON-NLS-1$
			case EAC_IS:
				return "EAC_IS"; //$NON-NLS-1$
			case EAC_ST:
				return "EAC_ST"; //$NON-NLS-1$
			case NONE:
				return "NONE"; //$NON-NLS-1$
			case PACE:
				return "PACE"; //$NON-NLS-1$
			case PIN:
				return "PIN"; //$NON-NLS-1$
			case USER:
				return "USER"; //$NON-NLS-1$
			default:
				return "UNKNOWN"; //$NON-NLS-1$
	    	}
	    }
    }

    /** Obtiene la clave privada del DNIe para la autenticaci&oacute;n en un canal seguro seg&uacute;n
     * el protocolo indicado.
     * @param channelType Canal elegido de autenticacion
     * @return Clave privada del DNIe */
    RSAPrivateKey getChannelPrivateKey(final ChannelType channelType);

    /**
     * Comprueba las Firmas de los Certificados de CA Intermedias
     * contenidas en el DNIe.
     * @throws CertificateException Cuando falla una comprobacion de los certificados
     *                              de CA intermedia de componentes
     * @throws IOException Error al obtener los certificados intermedios
     * */
    void verifyCaCertificates() throws CertificateException, IOException;

    /** Selecciona la clave apropiada para la verificación en un canal seguro.
     * @param channelType Canal elegido de autenticacion
     * @return Datos resultantes de la seleccion, o <code>null</code>
     * @throws es.gob.ralmetro.apdu.connection.ApduConnectionException Cuando falla la seleccion de la clave */
    byte[] selectChannelKeys(final ChannelType channelType) throws es.gob.ralmetro.apdu.connection.ApduConnectionException;

    /** Obtiene el Certificado de verificación CV contenido en la tarjeta.
     * @return Bytes con el certificado solicitado
     * @throws es.gob.ralmetro.apdu.connection.ApduConnectionException Error al obtener el certificado
     * */
    byte[] readCvCertificate() throws es.gob.ralmetro.apdu.connection.ApduConnectionException;

    /** Obtiene los datos asociados a uno de los canales.
     * @param channelType Canal elegido de autenticacion
     * @return Datos del canal, o <code>null</code> si el canal no los tiene */
    byte[] getChannelData(final ChannelType channelType);
    
    /** Obtiene el Certificado de terminal necesario para el establecimiento del canal seguro.
     * @return Bytes con el certificado solicitado */
    byte[] getTerminalCertificate();
}
