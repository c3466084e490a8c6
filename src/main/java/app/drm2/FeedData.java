/*
 * A ResponseHeader that also carries three lists, a feed id, a status and a second timestamp,
 * filled through FeedResponse.
 */
package app.drm2;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FeedData extends ResponseHeader {

    private List entries;
    
    private List items;

    private List links;
    
    private String feedId;

    /**
     * Stays -1 until set. FeedResponse treats it as a count of seconds in getExpiry.
     */
    private int status = -1;

    private Date timestamp2;

    /**
     * All three lists are created here, so the getters never return null and callers add to the
     * live lists.
     */
    public FeedData() {
   		this.items = new ArrayList();
   		this.links = new ArrayList();
   		this.entries = new ArrayList();
    }

    public int getStatus() {
        return this.status;
    }

    public void setTimestamp2(Date time) {
        this.timestamp2 = time;
    }

    public String getFeedId() {
        return this.feedId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List getEntries() {
        return this.entries;
    }

    /**
     * Returns timestamp2, not the timestamp kept by ResponseHeader.setTimestamp.
     */
    public Date getTimestamp() {
        return this.timestamp2;
    }

    public List getItems() {
        return this.items;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public List getLinks() {
        return this.links;
    }
}
