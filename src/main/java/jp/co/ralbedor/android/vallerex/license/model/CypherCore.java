package jp.co.ralbedor.android.vallerex.license.model;

/**
 * Core fields of a licence-folder file: its format version and reserved word, written by the
 * engine with the encrypted body.
 */
public class CypherCore {

	private int formatVersion;
	private int reservation;

	public void setFormatVersion(int formatVersion) {
		this.formatVersion = formatVersion;
	}

	public void setReservation(int reservation) {
		this.reservation = reservation;
	}
}
