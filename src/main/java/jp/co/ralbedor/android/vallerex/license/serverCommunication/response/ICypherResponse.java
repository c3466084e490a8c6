/*
 * Marker type with no methods that the response classes implement, so they can be handled under
 * one type.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.response;

public interface ICypherResponse {
}
