/*
 * Collects content records built from server content tags, keyed by content ID, links matching
 * licenses to them, and writes a chosen one to an encrypted content file. convertToContents fills
 * the map first. addLicenses can only link licenses to contents already in the map, so it has to
 * run after that. saveContents then writes one record. New contents take their service ID from the
 * inherited serviceContext, which must be set before converting.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFileType;
import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.ContentTag;
import jp.co.ralbedor.android.vallerex.license.util.PropertiesUtil;

public class ContentIssueManager extends ContentManager {
	/**
	 * Keyed by content ID. convertToContent overwrites an entry with the same ID, while
	 * convertToContents keeps the first one it saw.
	 */
	private Map<String, Content> contents = new HashMap<String, Content>();

	public void addLicenses(Map<String, License> licenses) {
		// Returns at once when either map is empty. Otherwise every content is compared with every
		// license, so the cost is contents times licenses, and a license whose content ID matches
		// no content is left unlinked.
		if (contents.size() == 0 || licenses.size() == 0) {
			return;
		}
		Iterator<Content> itContent = contents.values().iterator();
		while (itContent.hasNext()) {
			Content content = itContent.next();
			Iterator<License> itLicense = licenses.values().iterator();
			while (itLicense.hasNext()) {
				License license = itLicense.next();
				if (content.getContentId().equals(license.getContentId())) {
					content.addLicenseMap(license);
				}
			}
		}
	}

	public void convertToContent(ContentTag contentTag) {
		Content content = new Content(serviceContext.getServiceId(), contentTag);
		contents.put(content.getContentId(), content);
	}

	public void convertToContents(List<ContentTag> contentTags) {
		Iterator<ContentTag> it = contentTags.iterator();
		while (it.hasNext()) {
			ContentTag contentTag = it.next();
			if (contents.containsKey(contentTag.getContentId()))
				continue;
			convertToContent(contentTag);
		}
	}

	/**
	 * Saves each stored content whose ID equals contentId; because the map is keyed by content ID,
	 * at most one can match. Returns false when nothing matches (including a null contentId), true
	 * after a successful save, and throws code 1214 when saveFile returns false.
	 */
	public boolean saveContents(String contentId) throws  LicenseException {
		Iterator<Content> it = contents.values().iterator();
		boolean ret = false;
		while (it.hasNext()) {
			Content content = (Content) it.next();
			if (content.getContentId().equals(contentId) == false) {
				continue;
			}
			// A fresh file object marked as new is used for each save, so the inherited
			// contentFile field is not touched.
			CypherFile cypherFile = new CypherFile(
					CypherFileType.CONTENT_FILE);
			cypherFile.setNewFile();
			cypherFile.setDataSource(content);
			ret = cypherFile.saveFile();
			if (ret == false)
				throw new LicenseException(1214, PropertiesUtil.getString("LI_FILE_CONTENT_CREATION_FAILED"));
				
		}
		return ret;
	}
}
