/*
 * Finds a usable license for one encrypted content file and exposes its content key.
 * prepareContent comes first: it points contentFile at a Content record for the requested id.
 * acquireLicense then reads that file, refreshes its licenses from the license store and accepts
 * the first license whose policy resolves and passes LicenseManager.checkLicense. When none
 * passes, the highest-ranked LicenseException collected along the way is thrown. licenseStore must
 * be set through setLicenseStore before any of this runs.
 */
package app.license;

import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import vallerex.device.Messages;
import vallerex.device.TextUtils2;

import storage.FileType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.FileManager;
import jp.co.ralbedor.android.vallerex.license.model.Content;
import jp.co.ralbedor.android.vallerex.license.model.CypherDataModel;
import jp.co.ralbedor.android.vallerex.license.model.License;
import jp.co.ralbedor.android.vallerex.license.model.Policy;

public class ContentLicenseManager {
    /**
     * Replaced by openContent whenever a different content id is requested; its data source names
     * the file that acquireLicense reads.
     */
    protected CypherFile contentFile = new CypherFile(FileType.CONTENT_FILE);
    protected ServiceContext licenseStore;

    // Decides which of two license errors is reported; codes 1243, 1240 and 1241 take precedence in that order.
    private LicenseException selectException(LicenseException previous, LicenseException exception) {
        LicenseException best = exception;
        if (previous == null) {
            best = exception;
        } else if (exception.getErrorCode() == 1240) {
            if (previous.getErrorCode() != 1243) {
                best = exception;
            } else {
                best = previous;
            }
        } else if (exception.getErrorCode() == 1241) {
            if (previous.getErrorCode() != 1243 && previous.getErrorCode() != 1240) {
                best = exception;
            } else {
                best = previous;
            }
        } else if (exception.getErrorCode() == 1243 || (previous.getErrorCode() != 1243 && previous.getErrorCode() != 1240 && previous.getErrorCode() != 1241)) {
            best = exception;
        } else {
            best = previous;
        }
        return best;
    }

    private void openContent(String contentId) {
        CypherDataModel dataSource = this.contentFile.getDataSource();
        // Keeps the current file when its content id already equals contentId, so repeated calls
        // for one id reuse the loaded data.
        if (dataSource == null || dataSource.getContentId() == null || !dataSource.getContentId().equals(contentId)) {
            this.contentFile = new CypherFile(FileType.CONTENT_FILE);
            Content data = new Content();
            data.setServiceId(this.licenseStore.getServiceId());
            data.setContentId(contentId);
            this.contentFile.setDataSource(data);
        }
    }

    public void setLicenseStore(ServiceContext store) {
        this.licenseStore = store;
    }

    /**
     * Returns false without throwing when the content file does not exist; throws 1215 when it
     * exists but reads as null.
     */
    public boolean acquireLicense(String contentId, List policyIds, boolean allowSimultaneousUse) {
        try {
            FileManager fileManager = FileManager.getInstance();
            if (!fileManager.hasFile(this.contentFile.getDataSource().getFileName(), this.licenseStore.getServiceId(), contentId, this.contentFile.getType())) {
                return false;
            }
            byte[] data = fileManager.readFile(this.contentFile.getDataSource().getFileName(), this.licenseStore.getServiceId(), contentId, this.contentFile.getType());
            if (data == null) {
                throw new LicenseException(1215, Messages.getMessage("LI_FILE_CONTENT_OPEN_FAILED"));
            }
            // The read bytes become the data source, which the code below treats as Content with a
            // license map.
            this.contentFile.setDataSource(data);
            // Licenses are refreshed before checking, so only those the license store can read are
            // tried.
            refreshLicenses();
            LicenseException last = null;
            // With no policy ids, every license whose policy resolves is tried; otherwise only
            // licenses whose policy id equals one of the given ids are tried.
            if (policyIds == null || policyIds.size() == 0) {
                Iterator it = ((Content) this.contentFile.getDataSource()).getLicenses().values().iterator();
                while (it.hasNext()) {
                    License license = (License) it.next();
                    Policy policy = this.licenseStore.policyManager.getPolicy(license.getPolicyId());
                    // A license with an unknown policy is skipped without recording an error.
                    if (policy != null) {
                        license.setPolicy(policy);
                        try {
                            if (LicenseManager.checkLicense(license, allowSimultaneousUse)) {
                                this.licenseStore.licenseManager.putLicense(license);
                                // The first accepted license is stored in the license manager and
                                // ends the search; later licenses are not checked.
                                return true;
                            }
                        } catch (LicenseException exception) {
                            last = selectException(last, exception);
                        }
                    }
                }
            } else {
                Iterator it2 = ((Content) this.contentFile.getDataSource()).getLicenses().values().iterator();
                while (it2.hasNext()) {
                    License license2 = (License) it2.next();
                    Iterator it3 = policyIds.iterator();
                    while (it3.hasNext()) {
                        String id = (String) it3.next();
                        if (license2.getPolicyId().equals(id)) {
                            Policy policy2 = this.licenseStore.policyManager.getPolicy(id);
                            if (policy2 != null) {
                                license2.setPolicy(policy2);
                                try {
                                    if (LicenseManager.checkLicense(license2, allowSimultaneousUse)) {
                                        this.licenseStore.licenseManager.putLicense(license2);
                                        return true;
                                    }
                                } catch (LicenseException exception2) {
                                    last = selectException(last, exception2);
                                }
                            }
                        }
                    }
                }
            }
            // No license was accepted: throw the highest-ranked failure, or return false when
            // nothing threw, e.g. an empty license map or no resolvable policies.
            if (last != null) {
                throw last;
            }
            return false;
        } catch (LicenseException exception) {
            // LicenseException is rethrown unchecked, so callers receive it although this method
            // has no throws clause.
            throw sneakyThrow(exception);
        }
    }

    public byte[] getDecodedContentKey() {
        // Null when the content has no key; otherwise the key string converted by
        // TextUtils2.fromHex.
        String keyHex = ((Content) this.contentFile.getDataSource()).getContentKey();
        if (keyHex != null) {
            return TextUtils2.fromHex(keyHex);
        }
        return null;
    }

    public void refreshLicenses() throws LicenseException {
        // Results are collected first and the map is cleared afterwards, so the map isn't modified
        // while its values are iterated; licenses for which readLicense returns null are dropped.
        List licenses = new ArrayList();
        for (License license : ((Content) this.contentFile.getDataSource()).getLicenses().values()) {
            License updated = this.licenseStore.licenseManager.readLicense(license);
            if (updated != null) {
                licenses.add(updated);
            }
        }
        ((Content) this.contentFile.getDataSource()).getLicenses().clear();
        Iterator it2 = licenses.iterator();
        while (it2.hasNext()) {
            ((Content) this.contentFile.getDataSource()).addLicenseMap((License) it2.next());
        }
    }

    public boolean prepareContent(String contentId) {
        openContent(contentId);
        FileManager fileManager = FileManager.getInstance();
        // Requires licenseStore to be set, since openContent reads its service id.
        return fileManager.checkDirectory(this.contentFile.getDataSource().getFileName(), this.licenseStore.getServiceId(), contentId, this.contentFile.getType());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
