/*
 * Carries only a status and an xml string through a private CypherResponse. It has no key or
 * crypto id setters, so it offers no decryption.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

public class StatusResponse implements ICypherResponse {

    private CypherResponse cypher;

    public StatusResponse() {
        this.cypher = new CypherResponse();
    }

    public int getStatus() {
        return cypher.getStatus();
    }

    public void setStatus(int status) {
        cypher.setStatus(status);
    }

    public void setXml(String xml) {
        cypher.setXml(xml);
    }

    public String getXml() {
        return cypher.getXml();
    }
}
