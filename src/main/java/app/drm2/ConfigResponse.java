/*
 * Holds configuration values as plain fields, except the header text, which is kept as the
 * commodity name of a CommodityInfo. Each setter stores one value and its getter returns it, with
 * three exceptions: getToken returns the crypto id, getHeader returns the token, and getHeaderInfo
 * reads back setHeader. Nothing here decrypts or parses; the values are only held.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

import app.license2.CommodityInfo;

public class ConfigResponse implements ICypherResponse {

    private CommodityInfo header;

    private String token;

    private int code;

    private String cryptoId;

    private int count;

    private String locale;

    private String region;

    private String sender;

    private int ttl;

    private int version;

    private String zone;

    public ConfigResponse() {
        // The CommodityInfo is created up front so that setHeader and getHeaderInfo can use it
        // without a null check.
        this.header = new CommodityInfo();
    }

    /**
     * Returns the value set through setCryptoId.
     */
    public String getToken() {
        return this.cryptoId;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setCryptoId(String cryptoId) {
        this.cryptoId = cryptoId;
    }

    public int getCode() {
        return this.code;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getZone() {
        return this.zone;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public int getVersion() {
        return this.version;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getCount() {
        return this.count;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getSender() {
        return this.sender;
    }

    public void setHeader(String header) {
        this.header.setCommodityName(header);
    }

    /**
     * Returns the value set through setToken, not the header text; getHeaderInfo returns that.
     */
    public String getHeader() {
        return this.token;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getRegion() {
        return this.region;
    }

    public int getTtl() {
        return this.ttl;
    }

    public String getHeaderInfo() {
        return this.header.getCommodityName();
    }

    public String getLocale() {
        return this.locale;
    }
}
