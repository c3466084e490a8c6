/*
 * Overrides XmlRequest's serialization with two XML elements built by TextUtils2.toXmlElement: the
 * request name and a version. Because of this, no data= prefix, XML declaration or cypherinfo
 * element appears.
 */
package net.rentarex;

public class HelloRequest extends XmlRequest {
    @Override
    public String serialize() {
        StringBuffer sb = new StringBuffer();
        String requestElement = vallerex.device.TextUtils2.toXmlElement("request", "HELLO");
        sb.append(requestElement);
        String versionElement = vallerex.device.TextUtils2.toXmlElement("version", "megalodon");
        sb.append(versionElement);
        return sb.toString();
    }
}
