/*
 * Declares read access to each supported LDS file of a travel document, with one getter per data
 * group or elementary file. Each getter returns that file's parsed or raw wrapper.
 */
package es.gob.ralmetro.card.baseCard.mrtd;

import app.passport.DG11File;
import app.passport.DG2File;
import app.passport.DataGroupFile;
import app.passport.DataGroupHeader;
import app.passport.MrzData;
import app.passport.SignedDataParser;
import data.app.passport.lds.DG13File;

/** Acceso a la estructura LDS (ICAO 9303) de la tarjeta. */
public interface MrtdCard {

	MrzData getDataGroup1();

	DG2File getDataGroup2();

	DataGroupFile getDataGroup7();

	DG11File getDataGroup11();

	DG13File getDataGroup13();

	DataGroupHeader getEFCOM();

	SignedDataParser getEFSOD();
}
