/*
 * Serializes a request body as the "data=" prefix, an XML declaration and a cypherinfo element.
 * The element holds the nested RequestElement's own serialization, or is built from null when no
 * cypher info is set.
 */
package net.rentarex;

public class XmlRequest implements RequestElement {
    /**
     * Optional; when left null, serialize still emits a cypherinfo element built from a null
     * value.
     */
    private RequestElement cypherInfo;

    @Override
    public String serialize() {
        StringBuilder body = new StringBuilder();
        body.append("data=");
        body.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        if (getCypherInfo() != null) {
            String e = vallerex.device.TextUtils2.toXmlElement("cypherinfo",
                    getCypherInfo().serialize());
            body.append(e);
        } else {
            String e = vallerex.device.TextUtils2.toXmlElement("cypherinfo", null);
            body.append(e);
        }
        return body.toString();
    }

    public void setCypherInfo(RequestElement cypherInfo) {
        this.cypherInfo = cypherInfo;
    }

    public RequestElement getCypherInfo() {
        return cypherInfo;
    }
}
