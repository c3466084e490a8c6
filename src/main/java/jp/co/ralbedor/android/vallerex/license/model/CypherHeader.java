package jp.co.ralbedor.android.vallerex.license.model;

/**
 * Header of a licence-folder file; the engine fills it when it writes the file.
 */
public class CypherHeader {

	public CypherHeader() {
	}
}
