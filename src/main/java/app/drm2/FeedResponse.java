/*
 * Pairs a FeedData with a CypherResponse that uses the same FeedData as its header, so header
 * values and feed values live in one object. There are two separate status values. setStatus
 * writes the FeedData status, which getExpiry turns into milliseconds. setCount and getCount use
 * the CypherResponse status, which decides whether decryptAndParse parses or only logs. The add
 * methods append to FeedData lists, and the list getters return those same lists directly.
 */
package app.drm2;

import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.ICypherResponse;

import app.license2.AuthRequestParams;
import app.license2.LicenseInfo;
import app.license2.LicenseRequestParams;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

import java.util.Date;
import java.util.List;

public class FeedResponse implements ICypherResponse {

    private FeedData feed;

    private CypherResponse cypher;

    public FeedResponse() {
        this.feed = new FeedData();
        this.cypher = new CypherResponse(this.feed);
    }

    public long getExpiry() {
        // Converts seconds to milliseconds: a status of 60 gives 60000, and the default -1 gives
        // -1000. The long literal keeps the product from overflowing int.
        return this.feed.getStatus() * 1000L;
    }

    public void setStatus(int status) {
        this.feed.setStatus(status);
    }

    public void decryptAndParse(CypherXmlParser sax, byte[] buf) {
        this.cypher.decryptAndParse(sax, buf);
    }

    /**
     * Items go into the FeedData entries list, which getItems returns. Entries go into the items
     * list, which getEntries returns. So each add method pairs with its own getter.
     */
    public void addItem(AuthRequestParams item) {
        this.feed.getEntries().add(item);
    }

    public void addEntry(LicenseRequestParams entry) {
        this.feed.getItems().add(entry);
    }

    public void addLink(LicenseInfo link) {
        this.feed.getLinks().add(link);
    }

    public void setFeedId(String id) {
        this.feed.setFeedId(id);
    }

    public void setExpiry(Date expiry) {
        this.feed.setTimestamp2(expiry);
    }

    public String getFeedId() {
        return this.feed.getFeedId();
    }

    public void setCount(int count) {
        this.cypher.setStatus(count);
    }

    public void setCryptoId(String cryptoId) {
        this.cypher.setCryptoId(cryptoId);
    }

    /**
     * Goes to the ResponseHeader timestamp, which getTimestamp does not return; getTimestamp
     * returns the value set by setExpiry.
     */
    public void setTimestamp(Date time) {
        this.cypher.setTimestamp(time);
    }

    public List getItems() {
        return this.feed.getEntries();
    }

    public void setKey(String key) {
        this.cypher.setKey(key);
    }

    public int getCount() {
        return cypher.getStatus();
    }

    public void setToken(String token) {
        this.cypher.setXml(token);
    }

    public Date getTimestamp() {
        return this.feed.getTimestamp();
    }

    public List getEntries() {
        return this.feed.getItems();
    }

    public List getLinks() {
        return this.feed.getLinks();
    }

    public String getXml() {
        return this.cypher.getXml();
    }
}
