/*
 * Unchecked exception for XML replies whose content is not acceptable, so it can be thrown from
 * parser callbacks without being declared.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

/**
 * XMLの内容が不正な場合の例外
 */
public class InvalidXmlException extends RuntimeException {
	private static final long serialVersionUID = -6757465244683470552L;
	/**
	 * Takes one positional argument, e.g. String.format(ERR_MSG_EMPTY, "result") gives
	 * "[result]value is empty.".
	 */
	public static final String ERR_MSG_EMPTY = "[%1$s]value is empty.";

	public InvalidXmlException() {
		super();
	}

	public InvalidXmlException(String msg) {
		super(msg);
	}

	public InvalidXmlException(String msg, Throwable t) {
		super(msg, t);
	}

	public InvalidXmlException(Throwable t) {
		super(t);
	}
}
