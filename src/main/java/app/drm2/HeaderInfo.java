/*
 * A ResponseHeader that adds one name, set and read through SimpleResponse.
 */
package app.drm2;

public class HeaderInfo extends ResponseHeader {

    private String name;

    public HeaderInfo() {
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
