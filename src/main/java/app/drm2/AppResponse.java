/*
 * Wraps a CypherResponse and a ProviderInfo that share one header object: the constructor builds
 * the ProviderInfo from the version text and hands it to the CypherResponse as its header. Status,
 * key, crypto id, xml and decryption go to the CypherResponse. Provider alias, device id and
 * revision are read and written on the DeviceInfo that the ProviderInfo chose.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

public class AppResponse implements ICypherResponse {

    private CypherResponse cypher;

    private ProviderInfo provider;

    public AppResponse(String version) {
        this.provider = new ProviderInfo(version);
        // The ProviderInfo must exist first because it becomes the CypherResponse header. For a
        // version other than "AND" or "APP" its DeviceInfo stays null, so the provider getters and
        // setters below have no object to call on.
        this.cypher = new CypherResponse(this.provider);
    }

    public String getProviderName() {
        return this.provider.getProvider().getAlias();
    }

    public void setStatus(int status) {
        this.cypher.setStatus(status);
    }

    public void decryptAndParse(CypherXmlParser sax, byte[] buf) {
        this.cypher.decryptAndParse(sax, buf);
    }

    public void setProviderData(String alias) {
        this.provider.getProvider().setAlias(alias);
    }

    public int getStatus() {
        return this.cypher.getStatus();
    }

    public void setProviderToken(String deviceId) {
        this.provider.getProvider().setDeviceId(deviceId);
    }

    public String getProviderId() {
        return this.provider.getProvider().getDeviceId();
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

    public String getProviderKey() {
        return this.provider.getProvider().getRevision();
    }

    /**
     * The token is stored as the CypherResponse xml, so getXml and isError read it back.
     */
    public void setToken(String token) {
        this.cypher.setXml(token);
    }

    public void setProviderValue(String revision) {
        this.provider.getProvider().setRevision(revision);
    }

    /**
     * True only when the stored xml equals "error" exactly. A null xml throws NullPointerException
     * here, so setToken must have run first.
     */
    public boolean isError() {
        return this.cypher.getXml().equals("error");
    }
}
