/*
 * Stores header values in a CommodityInfo, plus a separate timestamp. The setters map onto
 * CommodityInfo fields as follows: version to count, sender to message, count to maxCount, token
 * to detail, region to commodityName, locale to commodityUrl and zone to commodityCode. getHeader
 * is how those values are read back.
 */
package app.drm2;

import app.license2.CommodityInfo;

import java.util.Date;

public class ResponseHeader {

    private CommodityInfo header;
    
    private Date timestamp;

    /**
     * The CommodityInfo exists from construction, so every setter can write into it directly.
     */
    public ResponseHeader() {
        this.header = new CommodityInfo();
    }

    public CommodityInfo getHeader() {
        return this.header;
    }

    public void setVersion(int version) {
        this.header.setCount(version);
    }

    public void setSender(String sender) {
        this.header.setMessage(sender);
    }

    public void setTimestamp(Date time) {
        this.timestamp = time;
    }

    public void setCount(int count) {
        this.header.setMaxCount(count);
    }

    public void setToken(String token) {
        this.header.setDetail(token);
    }

    public void setRegion(String region) {
        this.header.setCommodityName(region);
    }

    public void setLocale(String locale) {
        this.header.setCommodityUrl(locale);
    }

    public void setZone(String zone) {
        this.header.setCommodityCode(zone);
    }
}
