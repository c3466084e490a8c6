/*
 * The single serialization contract that lets CypherRequest nest any request part.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

/**
 * {@link ICypherRequest} interface<br>
 *
 */
public interface ICypherRequest {

	String toXmlString();
}
