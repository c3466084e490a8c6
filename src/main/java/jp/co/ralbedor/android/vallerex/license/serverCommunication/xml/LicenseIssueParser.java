/*
 * Builds a LicenseIssueResponse from a license issue reply that holds top-level server fields plus
 * repeated license, policy and content blocks. startElement creates a fresh LicenseTag, PolicyTag
 * or ContentTag when one of those blocks opens. endElement first hands the element's text to
 * element2Object, which writes it into the matching temporary tag or the response. It then appends
 * the finished block to the response when the block's closing tag is seen, and finally starts a
 * new text buffer. The temporary tags are fields shared across these callbacks, so child values
 * land in the block of that kind that was opened most recently.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication.xml;

import jp.co.ralbedor.android.vallerex.license.model.CypherXmlParser;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.ContentTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.LicenseTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.PolicyTag;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.response.LicenseIssueResponse;

import org.xml.sax.Attributes;

/**
 * ライセンス発行XMLパーサクラス
 */
public class LicenseIssueParser extends CypherXmlParser {
	// server
	private final String TAG_RESULT = "result";
	private final String TAG_DESCRIPTION = "description";
	private final String TAG_IV = "iv";
	private final String TAG_ENCRYPTED_DATA = "encrypteddata";
	private final String TAG_SERVER_TIME = "servertime";
	private final String TAG_ALLOWABLE_TIMELAG = "allowabletimelag";
	private final String TAG_ISSUE_DATE = "issuedate";
	// License
	private final String TAG_LICENSE = "license";
	private final String TAG_CONTENT_ID = "contentid";
	private final String TAG_POLICY_ID = "policyid";
	private final String TAG_LICENSE_ID = "licenseid";
	private final String TAG_USER_ID = "userid";
	private final String TAG_COMMODITY_ID = "commodityid";
	private final String TAG_SALES_ID = "salesid";
	private final String TAG_START_DATE = "startdate";
	private final String TAG_END_CONTRACT_DATE = "endcontractdate";
	private final String TAG_CREDITS_LEFT = "creditsleft";
	private final String TAG_LICENSIBLE_PC = "licensiblepc";
	private final String TAG_LICENSIBLE_ISSUE = "licensibleissue";
	private final String TAG_ERROR = "error";
	private final String TAG_TIME = "time";
	private final String TAG_UNIQUE_MACHINE_FOR_ADDED_DEVICE_ID = "uniquemachineidfordmm";
	// Policy
	private final String TAG_POLICY = "policy";
	private final String TAG_POLICY_NAME = "policyname";
	private final String TAG_POLICY_FLG = "policyflg";
	private final String TAG_INVALID_FLG = "invalidflg";
	private final String TAG_EFFECTIVE_DATE = "effectivedate";
	private final String TAG_EXPIRY_DATE = "expirydate";
	private final String TAG_VALID_TERM = "validterm";
	private final String TAG_ACCESS_LIMIT = "accesslimit";
	// content
	private final String TAG_CONTENT = "content";
	private final String TAG_CONTENT_NAME = "contentname";
	private final String TAG_VENDOR_NAME = "vendorname";
	private final String TAG_CONTENT_KEY = "contentkey";
	// メンバ変数
	private byte[] sessionkey;
	/**
	 * Set by startElement on each opening license tag and not reset afterwards, so it stays
	 * non-null once any license block has opened.
	 */
	private LicenseTag tmpLicenseTag;
	/**
	 * Created on each opening policy tag and added to the response when a policy tag closes.
	 */
	private PolicyTag tmpPolicyTag;
	/**
	 * Created on each opening content tag; it receives the content name, vendor name and content
	 * key.
	 */
	private ContentTag tmpContentTag;

	/**
	 * The key is kept for the parseCore calls made when iv or encrypteddata closes.
	 */
	public LicenseIssueParser(byte[] key) {
		this.sessionkey = key;
		parseResult = new LicenseIssueResponse();
	}

	/**
	 * 蓄積要素に対して列挙された場合
	 */
	protected void element2Object(String qName) {
		// Fields of license, policy and content blocks are written to the temporary tags. The
		// enclosing block's start tag must therefore have been seen first; otherwise the setter is
		// called on a null reference.
		String strTemp = this.elementValue.toString();
		if (qName.equals(TAG_LICENSE_ID)) {
			this.tmpLicenseTag.setLicenseId(strTemp);
		} else if (qName.equals(TAG_POLICY_ID)) {
			// policyid goes to the license block whenever a license tag has been opened, and
			// otherwise to the policy block. If neither has been opened, the value is dropped.
			if (this.tmpLicenseTag != null) {
				this.tmpLicenseTag.setPolicyId(strTemp);
			} else if (this.tmpPolicyTag != null) {
				this.tmpPolicyTag.setPolicyId(strTemp);
			}
		} else if (qName.equals(TAG_CONTENT_ID)) {
			// contentid goes to the license block when one has been opened. Otherwise, provided a
			// policy block exists, it is written to the content block.
			if (this.tmpLicenseTag != null) {
				this.tmpLicenseTag.setContentId(strTemp);
			} else if (this.tmpPolicyTag != null) {
				this.tmpContentTag.setContentId(strTemp);
			}
		} else if (qName.equals(TAG_COMMODITY_ID)) {
			this.tmpLicenseTag.setCommodityId(strTemp);
		} else if (qName.equals(TAG_SALES_ID)) {
			this.tmpLicenseTag.setSalesId(strTemp);
		} else if (qName.equals(TAG_START_DATE)) {
			// Dates are converted with the inherited parseDate and counts with parseInt before
			// they are stored.
			this.tmpLicenseTag.setStartDate(this.parseDate(strTemp));
		} else if (qName.equals(TAG_END_CONTRACT_DATE)) {
			this.tmpLicenseTag.setEndContractDate(this.parseDate(strTemp));
		} else if (qName.equals(TAG_CREDITS_LEFT)) {
			this.tmpLicenseTag.setCreditsLeft(this.parseInt(strTemp));
		} else if (qName.equals(TAG_USER_ID)) {
			this.tmpLicenseTag.setUserId(strTemp);
		} else if (qName.equals(TAG_LICENSIBLE_PC)) {
			this.tmpLicenseTag.setLicensiblePC(this.parseInt(strTemp));
		} else if (qName.equals(TAG_LICENSIBLE_ISSUE)) {
			this.tmpLicenseTag.setLicensibleIssue(this.parseInt(strTemp));
		} else if (qName.equals(TAG_ERROR)) {
			this.tmpLicenseTag.setError(this.parseInt(strTemp));
		} else if (qName.equals(TAG_UNIQUE_MACHINE_FOR_ADDED_DEVICE_ID)) {
			this.tmpLicenseTag.setUniqueMachineIdForAddedDeviceId(strTemp);
		} else if (qName.equals(TAG_TIME)) {
			// 処理なし
		} else if (qName.equals(TAG_POLICY_NAME)) {
			this.tmpPolicyTag.setPolicyName(strTemp);
		} else if (qName.equals(TAG_POLICY_FLG)) {
			this.tmpPolicyTag.setPolicyFlg(this.parseInt(strTemp));
		} else if (qName.equals(TAG_INVALID_FLG)) {
			this.tmpPolicyTag.setInvalidFlg(this.parseInt(strTemp));
		} else if (qName.equals(TAG_EFFECTIVE_DATE)) {
			this.tmpPolicyTag.setEffectiveDate(this.parseDate(strTemp));
		} else if (qName.equals(TAG_EXPIRY_DATE)) {
			this.tmpPolicyTag.setExpiryDate(this.parseDate(strTemp));
		} else if (qName.equals(TAG_VALID_TERM)) {
			this.tmpPolicyTag.setValidTerm(this.parseInt(strTemp));
		} else if (qName.equals(TAG_ACCESS_LIMIT)) {
			this.tmpPolicyTag.setAccessLimit(this.parseInt(strTemp));
		} else if (qName.equals(TAG_CONTENT_NAME)
				|| qName.equals(TAG_CONTENT_NAME)) {
			this.tmpContentTag.setContentName(strTemp);
		} else if (qName.equals(TAG_VENDOR_NAME)) {
			this.tmpContentTag.setVendorName(strTemp);
		} else if (qName.equals(TAG_CONTENT_KEY)) {
			this.tmpContentTag.setContentKey(strTemp);
		} else if (qName.equals(TAG_SERVER_TIME)) {
			// サーバータイム
			((LicenseIssueResponse) (this.parseResult))
					.setServerTime(this.parseDate(strTemp));
		} else if (qName.equals(TAG_ALLOWABLE_TIMELAG)) {
			// 許容誤差
			((LicenseIssueResponse) (this.parseResult))
					.setAllowableTimeLag(this.parseInt(strTemp));
		} else if (qName.equals(TAG_ISSUE_DATE)) {
			// 発行日
			((LicenseIssueResponse) (this.parseResult))
					.setIssueDate(this.parseDate(strTemp));
		} else if (qName.equals(TAG_RESULT)) {
			// 処理結果
			this.checkEmpty(strTemp, TAG_RESULT);
			((LicenseIssueResponse) (this.parseResult)).setResult(strTemp);
		} else if (qName.equals(TAG_DESCRIPTION)) {
			// 処理結果の詳細
			this.checkEmpty(strTemp, TAG_DESCRIPTION);
			((LicenseIssueResponse) (this.parseResult))
					.setDescription(this.parseInt(strTemp));
		} else if (qName.equals(TAG_IV)) {
			// IV
			((LicenseIssueResponse) (this.parseResult)).setIv(strTemp);
			((LicenseIssueResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		} else if (qName.equals(TAG_ENCRYPTED_DATA)) {
			// 暗号化データ
			((LicenseIssueResponse) (this.parseResult))
					.setEncryptedData(strTemp);
			((LicenseIssueResponse) (this.parseResult)).parseCore(this,
					this.sessionkey);
		}
	}

	/**
	 * 要素終了時に値を反映し、完了したタグを結果に追加する
	 */
	public void endElement(String uri, String localName, String qName) {
		// Block element names match no branch in element2Object, so closing a license, policy or
		// content tag only appends the object, whose children were already applied as they closed.
		this.element2Object(localName);

		// Each closing block tag adds the current temporary object. startElement allocates a new
		// one for the next block, so values from later blocks are never written into an object
		// already added.
		if (localName.equals(TAG_LICENSE)) {
			((LicenseIssueResponse) (this.parseResult))
					.addLicense(this.tmpLicenseTag);
		} else if (localName.equals(TAG_POLICY)) {
			((LicenseIssueResponse) (this.parseResult))
					.addPolicy(this.tmpPolicyTag);
		} else if (localName.equals(TAG_CONTENT)) {
			((LicenseIssueResponse) (this.parseResult))
					.addContent(this.tmpContentTag);

		}
		// Starts a fresh buffer after every element, so the next closing element reads only text
		// gathered after this point.
		this.elementValue = new StringBuilder();
	}

	/**
	 * 要素開始時に対応するテンポラリのタグを生成する
	 * 
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param atts
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) {
		// The base startElement runs first so its handling of the opening tag is kept. Block
		// objects are created by matching qName here, while endElement matches block ends by
		// localName.
		super.startElement(uri, localName, qName, atts);
		if (qName.equals(TAG_LICENSE)) {
			this.tmpLicenseTag = new LicenseTag();
		} else if (qName.equals(TAG_POLICY)) {
			this.tmpPolicyTag = new PolicyTag();
		} else if (qName.equals(TAG_CONTENT)) {
			this.tmpContentTag = new ContentTag();
		}

	}

}
