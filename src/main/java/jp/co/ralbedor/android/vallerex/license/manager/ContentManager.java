/*
 * Keeps one content record at a time in an encrypted file object and answers questions about it:
 * whether its file exists, what its key is, and whether any of its licenses needs issuing.
 * isExistContent prepares the record for a content ID. openContnet then reads the stored file,
 * reopens its licenses through the license manager and checks them against policies.
 * setServiceContext must be called before any of these, since every path reads serviceContext.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFileType;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class ContentManager {
	protected ServiceContext serviceContext;

	/**
	 * The current content file. createCypherFile replaces it when a different content ID is
	 * requested, and openContnet replaces its data source with what it reads from storage.
	 */
	protected CypherFile contentFile = new CypherFile(
			CypherFileType.CONTENT_FILE);

	/**
	 * Keeps the existing file when it already holds this content ID. Otherwise it starts a new one
	 * whose Content carries only the service and content IDs, which is enough for file-name
	 * lookups before anything is read.
	 */
	private void createCypherFile(String contentId) {
		CypherDataModel cypherDataModel = this.contentFile.getDataSource();
		if (cypherDataModel == null
				|| cypherDataModel.getContentId() == null
				|| cypherDataModel.getContentId().equals(contentId) == false) {
			contentFile = new CypherFile(CypherFileType.CONTENT_FILE);
			Content c = new Content();
			c.setServiceId(serviceContext.getServiceId());
			c.setContentId(contentId);
			contentFile.setDataSource(c);
		}
	}

	/**
	 * Converts the stored key string to bytes, or returns null when the content has no key; the
	 * data source is assumed to be a Content.
	 */
	public byte[] getContentKey() {
		String hexString = ((Content) this.contentFile.getDataSource())
				.getContentKey();
		if (hexString != null)
			return LicenseUtil.convertByteStringToBytes(hexString);
		return null;
	}

	/**
	 * Call this before openContnet for the same ID, because openContnet takes the file name from
	 * whatever record is current.
	 */
	public boolean isExistContent(String contentId) {
		createCypherFile(contentId);

		return FileManager.getInstance().isExistNonEmptyFile(
				this.contentFile.getDataSource().getFileName(),
				serviceContext.getServiceId(), contentId,
				this.contentFile.getType());
	}

	/**
	 * Replaces each license with what openLicense returns and drops any for which it returns null.
	 * The results are collected first and the map is cleared afterwards, so the map is never
	 * changed while it is being iterated.
	 */
	public void loadLicenses() throws  LicenseException {
		List<License> licenseList = new ArrayList<License>();
		Iterator<License> it = ((Content) this.contentFile.getDataSource())
				.getLicenses().values().iterator();
		while (it.hasNext()) {
			License license = (License) it.next();
			License licenseTmp;
			
			licenseTmp = serviceContext.licenseManager.openLicense(license);
			if (licenseTmp != null)
				licenseList.add(licenseTmp);
		}

		((Content) this.contentFile.getDataSource()).getLicenses().clear();
		Iterator<License> it2 = licenseList.iterator();
		while (it2.hasNext()) {
			License license = (License) it2.next();
			((Content) this.contentFile.getDataSource()).addLicenseMap(license);
		}
	}

	/**
	 * Returns false when the file is missing. With no policy IDs, every license is checked against
	 * its own policy; otherwise only licenses whose policy ID appears in the list are checked. For
	 * example, with ["P1"] and licenses under P1 and P2, only the P1 license is checked. Licenses
	 * whose policy cannot be found are skipped, and the first license that necessaryToIssue
	 * accepts gives true.
	 */
	public boolean openContnet(String contentId, List<String> policyIds)
			throws LicenseException {
		FileManager fileManager = FileManager.getInstance();

		if (fileManager.isExistFile(this.contentFile.getDataSource()
				.getFileName(), serviceContext.getServiceId(), contentId,
				this.contentFile.getType()) == false)
			return false;

		this.contentFile.setDataSource(fileManager.readFile(this.contentFile
				.getDataSource().getFileName(), serviceContext.getServiceId(),
				contentId, this.contentFile.getType()));

		this.loadLicenses();

		if (policyIds == null || policyIds.size() == 0) {
			Iterator<License> it = ((Content) contentFile.getDataSource())
					.getLicenses().values().iterator();
			while (it.hasNext()) {
				License license = (License) it.next();

				Policy policy = serviceContext.policyManager
						.getPolicy(license.getPolicyId());
				if (policy == null) {
					continue;
				}
				license.setPolicy(policy);

				boolean ret = serviceContext.licenseManager
						.necessaryToIssue(license);
				if (ret == true)
					return true;
			}
		} else {
			Iterator<License> it = ((Content) contentFile.getDataSource())
					.getLicenses().values().iterator();
			while (it.hasNext()) {
				License license = (License) it.next();

				Iterator<String> it2 = policyIds.iterator();
				while (it2.hasNext()) {
					String policyId = (String) it2.next();

					if (license.getPolicyId().equals(policyId) == false) {
						continue;
					}
					Policy policy = serviceContext.policyManager
							.getPolicy(policyId);
					if (policy == null) {
						continue;
					}
					license.setPolicy(policy);

					boolean ret = serviceContext.licenseManager
							.necessaryToIssue(license);
					if (ret == true)
						return true;
				}
			}
		}
		return false;
	}

	public boolean saveContents() throws  LicenseException {
		return contentFile.saveFile();
	}

	public void setLicenseToLicenseMgr() {
		((Content) this.contentFile.getDataSource()).getLicenses();
		// Hands the current content's license map to the license manager.
		serviceContext.licenseManager
				.setLicensesFromLicenseIdKeyMap(((Content) this.contentFile
						.getDataSource()).getLicenses());
	}

	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}
}
