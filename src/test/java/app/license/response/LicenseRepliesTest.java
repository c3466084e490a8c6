/*
 * Checks how licence and auth server replies become parsed results, and how those results become
 * LicenseException codes and messages. The licence reply is fed as plain XML through a SAX reader
 * into LicenseResponseHandler, with no transport involved. The auth reply goes through
 * AuthServerClient's own HTTP path to a local HttpServer, and each case swaps the body that server
 * returns. LicenseServerClient.toLicenseException turns a server status into the app's error code,
 * and the assertions pin specific status-to-code pairs.
 */
package app.license.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import app.drm2.FeedResponse;
import app.license2.AuthServerClient;
import app.license2.LicenseRequestParams;
import app.license2.LicenseServerClient;
import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

/** Replies of the licence and auth servers, parsed as the clients do, and the error codes they give. */
@RunWith(RobolectricTestRunner.class)
public class LicenseRepliesTest {

    /**
     * Makes the handler the content handler of a default SAX reader, parses the text's UTF-8 bytes
     * and returns whatever the handler built; the caller's cast states the result type it expects.
     */
    private static Object parse(CypherXmlParser handler, String xml) throws Exception {
        XMLReader reader = XMLReaderFactory.createXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        return handler.getParseResult();
    }

    @Test
    public void licenceReplyAndErrorReplyGiveTheirCodes() throws Exception {
        // The shared client is used here only to map statuses to exceptions, and no request is
        // sent through it in this method.
        LicenseServerClient client = LicenseServerClient.getInstance();
        // a licence reply's body (as it reads once decrypted): one licence the server refused
        FeedResponse reply = (FeedResponse) parse(new LicenseResponseHandler(new byte[0]),
                "<response><issuedate>2024/01/02 03:04:05</issuedate><allowabletimelag>300</allowabletimelag>"
                + "<license><contentid>RJ1</contentid><policyid>10</policyid><licenseid>L1</licenseid>"
                + "<creditsleft>3</creditsleft><endcontractdate>2030/01/01 00:00:00</endcontractdate>"
                + "<error>100</error></license></response>");
        // The single license element becomes the only entry, and the assertions below show where
        // its children land: contentid in getUserId, policyid in getCommodityId, licenseid in
        // getDeviceId, creditsleft in getIssueCount.
        assertEquals(1, reply.getEntries().size());
        LicenseRequestParams licence = (LicenseRequestParams) reply.getEntries().get(0);
        assertEquals("RJ1", licence.getUserId());
        assertEquals("10", licence.getCommodityId());
        assertEquals("L1", licence.getDeviceId());
        assertEquals(3, licence.getIssueCount());
        assertEquals(1893456000000L, licence.getIssueDate().getTime());
        // allowabletimelag is read in seconds and kept in milliseconds, so 300 becomes 300000.
        assertEquals(300000L, reply.getExpiry());
        // issuedate comes back as the reply's timestamp and endcontractdate as the licence's
        // getIssueDate, and both are compared as epoch milliseconds.
        assertEquals(1704164645000L, reply.getTimestamp().getTime());
        // error 100 on the licence: the device limit
        assertEquals(614, client.toLicenseException(licence.getPcLimit()).getErrorCode());

        // an error reply: result "error", the server's status in description
        FeedResponse error = (FeedResponse) parse(new LicenseResponseHandler(new byte[0]),
                "<response><result>error</result><description>390</description></response>");
        // In an error reply, getXml holds the result element's text and getCount holds the status
        // from description, here 390.
        assertEquals("error", error.getXml());
        LicenseException unknownId = client.toLicenseException(error.getCount());
        assertEquals(605, unknownId.getErrorCode());
        // The message is the status text followed by the server status and the mapped code in
        // brackets, 390 and 605.
        assertEquals("ライセンスIDが存在しません。\n[390:605]", unknownId.getMessage());
        // auth-type statuses are read by segment; unknown ones are the server's error 627
        assertEquals(623, client.toLicenseException(0x2002).getErrorCode());
        assertEquals(627, client.toLicenseException(999).getErrorCode());
    }

    /** The auth server's error reply through the client's own HTTP path (a local server that refuses). */
    @Test
    public void authServerErrorReplyGivesItsCode() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-slot array lets the lambda, which needs an effectively final variable, read
        // whichever body the current case set before calling.
        String[] body = {null};
        server.createContext("/auth", exchange -> {
            byte[] reply = body[0].getBytes(StandardCharsets.UTF_8);
            // Sends status 200 with the exact body length, so the failure can only come from the
            // error element in the body.
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        try {
            LicenseRequestParams params = new LicenseRequestParams();
            params.setProductName("reader");
            params.setScheme("secret");
            params.setUserId("RJ1");
            params.setCommodityId("10");
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/auth";
            // Error 200 has no message element, so the exception carries the client's own text for
            // code 701.
            body[0] = "<result><error>200</error></result>";
            assertAuthFails(url, params, 701, "ユーザIDまたはパスワードが正しくありません。");
            // When a message element is present, its text replaces the client's own, while the
            // code still follows the error number: 202 gives 703.
            body[0] = "<result><error>202</error><message>上限です</message></result>";
            assertAuthFails(url, params, 703, "上限です");
        } finally {
            // Stops at once so no server thread outlives the test.
            server.stop(0);
        }
    }

    /**
     * Passes only when authenticate throws LicenseException; a normal return reaches fail, and any
     * other throwable escapes and fails the test.
     */
    private static void assertAuthFails(String url, LicenseRequestParams params, int code, String message) {
        try {
            new AuthServerClient(url).authenticate(params);
            fail("accepted");
        } catch (LicenseException e) {
            assertEquals(code, e.getErrorCode());
            assertEquals(message, e.getMessage());
        }
    }
}
