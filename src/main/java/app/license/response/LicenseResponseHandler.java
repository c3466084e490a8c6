/*
 * Builds a FeedResponse from a license response that can hold repeated license, policy and content
 * blocks next to response-level fields. startElement creates a fresh holder object when one of
 * those blocks opens. endElement first passes the closing element's text through element2Object
 * into the current holder or into the response itself. If the closing element is a block, it then
 * adds that holder to the response and finally replaces the text buffer. The three holder fields
 * are state shared by these methods, so a block's startElement must run before any of its child
 * elements close.
 */
package app.license.response;

import app.drm2.FeedResponse;
import app.license2.AuthRequestParams;
import app.license2.LicenseInfo;
import app.license2.LicenseRequestParams;
import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;

import org.xml.sax.Attributes;

public class LicenseResponseHandler extends CypherXmlParser {
	private final String resultTag = "result";
	private final String descriptionTag = "description";
	private final String ivTag = "iv";
	private final String encryptedDataTag = "encrypteddata";
	private final String serverTimeTag = "servertime";
	private final String allowableTimeLagTag = "allowabletimelag";
	private final String issueDateTag = "issuedate";
	private final String licenseTag = "license";
	private final String contentIdTag = "contentid";
	private final String policyIdTag = "policyid";
	private final String licenseIdTag = "licenseid";
	private final String userIdTag = "userid";
	private final String commodityIdTag = "commodityid";
	private final String salesIdTag = "salesid";
	private final String startDateTag = "startdate";
	private final String endContractDateTag = "endcontractdate";
	private final String creditsLeftTag = "creditsleft";
	private final String licensiblePcTag = "licensiblepc";
	private final String licensibleIssueTag = "licensibleissue";
	private final String errorTag = "error";
	private final String timeTag = "time";
	private final String uniqueMachineIdTag = "uniquemachineidfordmm";
	private final String policyTag = "policy";
	private final String policyNameTag = "policyname";
	private final String policyFlagTag = "policyflg";
	private final String invalidFlagTag = "invalidflg";
	private final String effectiveDateTag = "effectivedate";
	private final String expiryDateTag = "expirydate";
	private final String validTermTag = "validterm";
	private final String accessLimitTag = "accesslimit";
	private final String contentTag = "content";
	private final String contentNameTag = "contentname";
	private final String vendorNameTag = "vendorname";
	private final String contentKeyTag = "contentkey";
	private final String clientSpecInfoGetIdTag = "clientspecinfogetid";
	private byte[] keyBytes;
	/**
	 * Holder for the policy block being read; set in startElement, handed to addLink when the
	 * block closes, and still pointing at the last policy afterwards.
	 */
	private LicenseInfo policy;
	/**
	 * Holder for the license block being read; after the first license block opens it stays
	 * non-null for the rest of the parse, which decides how policyid and contentid are routed.
	 */
	private LicenseRequestParams license;
	/**
	 * Holder for the content block being read, handed to addItem when the block closes.
	 */
	private AuthRequestParams content;
	
    public LicenseResponseHandler(byte[] key) {
		this.keyBytes = key;
		parseResult = new FeedResponse();
	}

	@Override
	protected void element2Object(String localName) {
		String tag = elementValue.toString();
		// Fields inside a license block are written to the license holder, which startElement must
		// already have created for the enclosing block.
		if (localName.equals(licenseIdTag)) {
			license.setDeviceId(tag);
		} else if (localName.equals(policyIdTag)) {
			// policyid and contentid can appear in more than one block kind, so they are routed by
			// which holders exist. The license holder takes them whenever one has been created;
			// otherwise the policy branch is used. For example, with no license opened yet and a
			// policy open, policyid sets the policy's licenseId.
			if (license != null)
				license.setCommodityId(tag);
			else if (policy != null)
				policy.setLicenseId(tag);
		} else if (localName.equals(contentIdTag)) {
			if (license != null)
				license.setUserId(tag);
			else if (policy != null)
				content.setContentId(tag);
		} else if (localName.equals(commodityIdTag)) {
			license.setAppName(tag);
		} else if (localName.equals(salesIdTag)) {
			license.setAppVersionName(tag);
		} else if (localName.equals(startDateTag)) {
			license.setStartDate(parseDate(tag));
		} else if (localName.equals(endContractDateTag)) {
			license.setIssueDate(parseDate(tag));
		} else if (localName.equals(creditsLeftTag)) {
			license.setIssueCount(parseInt(tag));
		} else if (localName.equals(userIdTag)) { 
			license.setProductName(tag);
		} else if (localName.equals(licensiblePcTag)) {
			license.setIssueLimit(parseInt(tag));
		} else if (localName.equals(licensibleIssueTag)) {
			license.setLicenseVersion(parseInt(tag));
		} else if (localName.equals(errorTag)) {
			license.setPcLimit(parseInt(tag));
		} else if (localName.equals(uniqueMachineIdTag)) {
			license.setExtra(tag);
		} else if (localName.equals(timeTag)){
			// the time value is not stored
		} else if (localName.equals(policyNameTag)) {
			// Policy fields: the flag, term and limit texts are converted with the inherited
			// parseInt, and the two dates with parseDate.
			policy.setProductCode(tag);
		} else if (localName.equals(policyFlagTag)) {
			policy.setMaxIssueCount(parseInt(tag));
		} else if (localName.equals(invalidFlagTag)) {
			policy.setIssuedCount(parseInt(tag));
		} else if (localName.equals(effectiveDateTag)) {
			policy.setStartDate(parseDate(tag));
		} else if (localName.equals(expiryDateTag)) {
			policy.setEndDate(parseDate(tag));
		} else if (localName.equals(validTermTag)) {
			policy.setLicenseType(parseInt(tag));
		} else if (localName.equals(accessLimitTag)) {
			policy.setStatus(parseInt(tag));
		} else if (localName.equals(contentNameTag)) {
			content.setPolicyId(tag);
		} else if (localName.equals(contentNameTag)) {
			content.setPolicyId(tag);
		} else if (localName.equals(vendorNameTag)) {
			content.setUserId(tag);
		} else if (localName.equals(contentKeyTag)) {
			content.setPassword(tag);
		} else if (localName.equals(serverTimeTag)) {
			((FeedResponse) parseResult).setTimestamp(parseDate(tag));
		} else if (localName.equals(allowableTimeLagTag)) {
			((FeedResponse) parseResult).setStatus(parseInt(tag));
		} else if (localName.equals(clientSpecInfoGetIdTag)) {
			((FeedResponse) parseResult).setFeedId(tag);
		} else if (localName.equals(issueDateTag)) {
			((FeedResponse) parseResult).setExpiry(parseDate(tag));
		} else if (localName.equals(resultTag)) {
			// result and description belong to the response itself, not to a block. Both go
			// through checkEmpty, and description is stored as an int count. The iv and
			// encrypteddata branches after them store their text and then call decryptAndParse
			// with this handler and the constructor key.
			checkEmpty(tag, resultTag);
			((FeedResponse) parseResult).setToken(tag);
		} else if (localName.equals(descriptionTag)) {
			checkEmpty(tag, descriptionTag);
			((FeedResponse) parseResult).setCount(parseInt(tag));
		} else if (localName.equals(ivTag)) {
			((FeedResponse) parseResult).setKey(tag);
			((FeedResponse) parseResult).decryptAndParse(this, keyBytes);
		} else if (localName.equals(encryptedDataTag)) {
			((FeedResponse) parseResult).setCryptoId(tag);
			((FeedResponse) parseResult).decryptAndParse(this, keyBytes);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// The parent's startElement is called before any holder is created, so its own per-element
		// handling still happens for every element.
		super.startElement(uri, localName, qName, attributes);
		// A new holder replaces the previous one each time a block opens, so the fields closed
		// inside that block land on a fresh object.
		if (qName.equals(licenseTag)) {
			license = new LicenseRequestParams();
		} else if (qName.equals(policyTag)) {
			policy = new LicenseInfo();
		} else if (qName.equals(contentTag)) {
			content = new AuthRequestParams();
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName) {
		// The text is stored before the block check, so a block's own closing tag also passes
		// through element2Object; none of the names license, policy or content matches a field
		// branch, so that pass stores nothing.
		element2Object(localName);
		if (localName.equals(licenseTag)) {
			((FeedResponse) parseResult).addEntry(license);
		} else if (localName.equals(policyTag)) {
			((FeedResponse) parseResult).addLink(policy);
		} else if (localName.equals(contentTag)) {
			((FeedResponse) parseResult).addItem(content);
		}
		// The buffer is replaced only after element2Object has read it; if this came first, every
		// field would be set from empty text.
		elementValue = new StringBuilder();
	}
}
