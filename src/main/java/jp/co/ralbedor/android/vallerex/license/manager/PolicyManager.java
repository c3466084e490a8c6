/*
 * Keeps an in-memory map of policies by policy ID, backed by encrypted policy files for the
 * service in the attached ServiceContext. getPolicy serves from the map and falls back to reading
 * the file. savePolicies adds and writes policies for new tags. setServiceContext must be called
 * before either method, since both read the service ID from it.
 */
package jp.co.ralbedor.android.vallerex.license.manager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ralbedor.android.vallerex.license.LicenseException;
import jp.co.ralbedor.android.vallerex.license.authenticate.ServiceContext;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFileType;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import jp.co.ralbedor.android.vallerex.license.serverCommunication.PolicyTag;
import jp.co.ralbedor.android.vallerex.license.util.LicenseUtil;

public class PolicyManager {

	private ServiceContext serviceContext = null;
	
	private Map<String, Policy> policies = new HashMap<String, Policy>();

	public Policy getPolicy(String policyId) {
		// A cached ID returns without touching files. A failed read returns null and caches
		// nothing, so the next call tries the file again.
		if (this.policies.containsKey(policyId) || this.openPolicy(policyId)) {
			return this.policies.get(policyId);
		}
		return null;
	}

	private boolean openPolicy(String policyId) {
		Policy policy = new Policy();
		policy.setServiceId(this.serviceContext.getServiceId());
		policy.setPolicyId(policyId);

		CypherFile file = new CypherFile(CypherFileType.POLICY_FILE);
		file.setDataSource(policy);
		boolean result = file.readFile();
		if (result) {
			// The cached value is the data source taken back from the file after the read.
			this.policies.put(policyId, (Policy)file.getDataSource());
		}

		return result;
	}

	public boolean savePolicies(List<PolicyTag> tags) throws LicenseException {
		// A null or empty tag list counts as success.
		if (LicenseUtil.isListNullOrEmpty(tags)) {
			return true;
		}

		for (PolicyTag tag : tags) {
			// Tags whose policy ID is already cached are skipped, so the map entry is not
			// overwritten and the file is not rewritten. The map put comes before saveFile, so a
			// save that throws still leaves the policy cached.
			if (this.policies.containsKey(tag.getPolicyId())) {
				continue;
			}
			Policy policy = new Policy(this.serviceContext.getServiceId(), tag);
			this.policies.put(tag.getPolicyId(), policy);

			CypherFile file = new CypherFile(CypherFileType.POLICY_FILE);
			file.setNewFile();
			file.setDataSource(policy);
			file.saveFile();
		}

		return true;
	}

	public void setServiceContext(ServiceContext serviceContext) {
		this.serviceContext = serviceContext;
	}

}
