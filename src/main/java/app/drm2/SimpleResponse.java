/*
 * Wraps a CypherResponse whose header is a HeaderInfo, adding a readable name to the usual status,
 * key, crypto id and xml handling. The token is stored as the xml.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class SimpleResponse implements ICypherResponse {

    private HeaderInfo header = new HeaderInfo();

    /**
     * Field initializers run in order, so header is already set here. Placing this line above
     * header would hand the CypherResponse a null header.
     */
    private CypherResponse cypher = new CypherResponse(this.header);

    public String getHeaderName() {
        return this.header.getName();
    }

    public void setStatus(int status) {
        this.cypher.setStatus(status);
    }

    public void decryptAndParse(CypherXmlParser sax, byte[] buf) {
        this.cypher.decryptAndParse(sax, buf);
    }

    public void setHeaderName(String name) {
        this.header.setName(name);
    }

    public int getStatus() {
        return this.cypher.getStatus();
    }

    public void setCryptoId(String cryptoId) {
        this.cypher.setCryptoId(cryptoId);
    }

    public String getXml() {
        return this.cypher.getXml();
    }

    public void setKey(String key) {
        this.cypher.setKey(key);
    }

    public void setToken(String token) {
        this.cypher.setXml(token);
    }
}
