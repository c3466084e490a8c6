/*
 * Checks, string for string, the XML that LicenseRequestBody.serialize builds for a confirm
 * request and an authurl request, and the plain body that RequestFactory.createDefaultRequest
 * gives. licence builds the LicenseRequestParams entries the requests list.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.request;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.license2.LicenseRequestParams;

/** The licence server's request XML, as far as it is built without the engine (no encryption). */
@RunWith(RobolectricTestRunner.class)
public class LicenseRequestBodyTest {

    /**
     * The values set as user id and device id come out as contentid and licenseid in the expected
     * XML.
     */
    private static LicenseRequestParams licence(String contentId, String licenseId) {
        LicenseRequestParams params = new LicenseRequestParams();
        params.setUserId(contentId);
        params.setDeviceId(licenseId);
        return params;
    }

    @Test
    public void confirmAndAuthUrlBodies() {
        LicenseRequestBody confirm = new LicenseRequestBody(LicenseRequestBody.RequestType.confirm);
        confirm.setServiceId("S1");
        confirm.setUniqueMachineId("M1");
        // 2001-09-09 01:46:40 GMT
        confirm.setDate(new Date(1000000000000L));
        // a licence id goes without its hyphens; an unset one is left out
        confirm.setLicenses(Arrays.asList(licence("RJ1", "L-1"), licence("RJ2", null)));
        confirm.setClientSpecInfoGetId("C9");
        // Elements follow a fixed order: authid, serviceinfo, reqtype, uniquemachineid,
        // currentdate (year/month/day hour:minute:second), licenses and clientspecinfogetid. "L-1"
        // is written as "L1", and RJ2's licence has only its contentid.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reqbody><authid>YOUR_AUTH_ID</authid>"
                + "<serviceinfo><serviceid>S1</serviceid></serviceinfo><reqtype>confirm</reqtype>"
                + "<uniquemachineid>M1</uniquemachineid><currentdate>2001/09/09 01:46:40</currentdate>"
                + "<licenses><license><contentid>RJ1</contentid><licenseid>L1</licenseid></license>"
                + "<license><contentid>RJ2</contentid></license></licenses>"
                + "<clientspecinfogetid>C9</clientspecinfogetid></reqbody>", confirm.serialize());

        // the auth URL is asked for the first licence's content, as reqtype "get"
        LicenseRequestBody authUrl = new LicenseRequestBody(LicenseRequestBody.RequestType.authurl);
        authUrl.setServiceId("S1");
        authUrl.setLicenses(Arrays.asList(licence("RJ3", "L-3")));
        // With no machine id, date or client spec id set, those elements are left out of the
        // output.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><reqbody><authid>YOUR_AUTH_ID</authid>"
                + "<serviceinfo><serviceid>S1</serviceid></serviceinfo><reqtype>get</reqtype>"
                + "<authurl><contentid>RJ3</contentid></authurl></reqbody>", authUrl.serialize());

        // the service-info request goes unencrypted
        assertEquals("data=<?xml version=\"1.0\" encoding=\"UTF-8\"?><cypherinfo><request>HELLO</request>"
                + "<version>megalodon</version></cypherinfo>", RequestFactory.createDefaultRequest().serialize());
    }
}
