/*
 * Exposes a CypherResponse through ICypherResponse by forwarding each call unchanged to one
 * private instance that has its own ResponseHeader. Header setters such as sender, region, locale
 * and zone land in that header's CommodityInfo, which getHeaderBody returns. As in CypherResponse,
 * decryptAndParse needs setKey and setCryptoId first, and the status set beforehand chooses
 * between parsing and logging.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

import app.license2.CommodityInfo;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

import java.util.Date;

public class DelegatingResponse implements ICypherResponse {

    private CypherResponse cypher;

    public DelegatingResponse() {
        // The no-argument constructor gives the wrapped response a header of its own, so no other
        // object shares it.
        this.cypher = new CypherResponse();
    }

    public int getStatus() {
        return this.cypher.getStatus();
    }

    public void setStatus(int status) {
        this.cypher.setStatus(status);
    }

    public void decryptAndParse(CypherXmlParser sax, byte[] buf) {
        this.cypher.decryptAndParse(sax, buf);
    }

    public void setSender(String sender) {
        this.cypher.setSender(sender);
    }

    public void setTimestamp(Date time) {
        this.cypher.setTimestamp(time);
    }

    public String getXml() {
        return this.cypher.getXml();
    }

    public void setVersion(int version) {
        this.cypher.setVersion(version);
    }

    public void setCryptoId(String cryptoId) {
        this.cypher.setCryptoId(cryptoId);
    }

    public CommodityInfo getHeaderBody() {
        return this.cypher.getHeaderBody();
    }

    public void setCount(int count) {
        this.cypher.setCount(count);
    }

    public void setKey(String key) {
        this.cypher.setKey(key);
    }

    public void setToken(String token) {
        this.cypher.setToken(token);
    }

    /**
     * Sets only the plain xml string; decryptAndParse neither reads nor writes it.
     */
    public void setXml(String xml) {
        this.cypher.setXml(xml);
    }

    public void setRegion(String region) {
        this.cypher.setRegion(region);
    }

    public void setLocale(String locale) {
        this.cypher.setLocale(locale);
    }

    public void setZone(String zone) {
        this.cypher.setZone(zone);
    }
}
