/*
 * Collects Content records keyed by content id, attaches matching licenses to them and writes a
 * chosen record to a new content file. Records must be added before attachLicenses, since licenses
 * are only joined to contents already present.
 */
package app.license;

import app.license2.AuthRequestParams;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import vallerex.device.Messages;

import storage.FileType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.License;

public class ContentLicenseStore extends ContentLicenseManager {

    private Map contents = new HashMap();

    public void addContent(AuthRequestParams auth) {
        Content dataModel = new Content(this.licenseStore.getServiceId(), auth);
        // Overwrites any record already stored under the same content id.
        this.contents.put(dataModel.getContentId(), dataModel);
    }

    public void addAllContents(List contentParamList) {
        Iterator it = contentParamList.iterator();
        while (it.hasNext()) {
            AuthRequestParams auth = (AuthRequestParams) it.next();
            // Existing ids are skipped, so the first record for an id is kept, unlike a direct
            // addContent call.
            if (!this.contents.containsKey(auth.getContentId())) {
                addContent(auth);
            }
        }
    }

    public void attachLicenses(Map licenses) {
        // Nothing happens when either map is empty; otherwise every license is added to each
        // content whose id equals the license's content id.
        if (this.contents.size() == 0 || licenses.size() == 0) {
        } else {
            Iterator it = this.contents.values().iterator();
            while (it.hasNext()) {
                Content content = (Content) it.next();
                Iterator it2 = licenses.values().iterator();
                while (it2.hasNext()) {
                    License license = (License) it2.next();
                    if (content.getContentId().equals(license.getContentId())) {
                        content.addLicenseMap(license);
                    }
                }
            }
        }
    }

    /**
     * Returns false when no stored content has this id; a failed save throws 1214 instead of
     * returning false.
     */
    public boolean saveContent(String contentId) throws LicenseException {
        boolean result = false;
        Iterator it = this.contents.values().iterator();
        while (it.hasNext()) {
            Content content = (Content) it.next();
            if (content.getContentId().equals(contentId)) {
                CypherFile file = new CypherFile(FileType.CONTENT_FILE);
                file.setNewFile();
                file.setDataSource(content);
                result = file.saveFile();
                if (!result) {
                    throw new LicenseException(1214, Messages.getMessage("LI_FILE_CONTENT_CREATION_FAILED"));
                }
            }
        }
        return result;
    }

}
