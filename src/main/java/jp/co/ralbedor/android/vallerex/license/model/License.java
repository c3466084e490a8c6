/*
 * Holds one license record: identifiers, use counters, remaining credits and timestamps in epoch
 * milliseconds from Date.getTime. Each License owns a Licensibility, and use, end, cancel,
 * invalidate, isUsing and checkAndInvalidate all delegate to it. That object reads and writes this
 * record's status, dates and counters. A date of 0 means unset, which the start-date and
 * contract-end checks skip.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import app.license2.LicenseRequestParams;

import vallerex.device.TextUtils2;

public class License implements CypherDataModel {

	/**
	 * Status values read by Licensibility.checkAvailability. HOLD and INVALID both fail with
	 * INVALID_STATUS, and any value other than these three counts as a corrupted file.
	 */
	public static final int STATUS_INVALID = 0;
	public static final int STATUS_VALID   = 1;
	public static final int STATUS_HOLD   = 2;

	private String contentId;
	private String serviceId;
	private String licenseId;
	private String policyId;
	private String commodityId;
	/**
	 * Gets this before the constructor has finished. Licensibility only stores the reference, and
	 * each License starts in the unused state.
	 */
	private final Licensibility licensibility = new Licensibility( this );
	public String deviceId = "";


	private String machineNo = "";
	private String alias = "";

	private int salesId;
	private int status;
	private int totalUseCnt;
	/**
	 * Decremented by one on each new use when the policy's access-limit flag is set. A value of 0
	 * or less then invalidates the license.
	 */
	private int creaditsLeft;
	private long firstIssueDate;
	private long lastIssueDate;
	private long firstUsedDate;
	private long firstUsedDateAfterReIssue;
	private long lastStartDate;
	private long lastEndDate;
	private long startDate;
	private long endContractDate;
	private Integer licensiblePC;
	private Integer licensibleIssue;
	private Policy policy;

	public License() {
		super();
	}

	/**
	 * Copies request fields into differently named fields, for example licenseId from getDeviceId
	 * and contentId from getUserId. A null start or issue date leaves startDate or endContractDate
	 * at 0, so the matching check is skipped.
	 */
	public License(String serviceId, LicenseRequestParams request) {
		this();

		this.serviceId = serviceId;
		this.licenseId = request.getDeviceId();
		this.contentId = request.getUserId();
		this.policyId = request.getCommodityId();
		this.commodityId = request.getAppName();

		// Integer.parseInt throws NumberFormatException for a null or non-numeric app version
		// name.
		this.salesId = Integer.parseInt(request.getAppVersionName());
		this.creaditsLeft = request.getIssueCount();

		java.util.Date date = request.getStartDate();
		if (date != null)
			this.startDate = date.getTime();
		date = request.getIssueDate();
		if (date != null)
			this.endContractDate = date.getTime();
		this.setDeviceId(request.getUserName());
		this.setAlias(request.getSalt());

		this.licensiblePC = request.getIssueLimit();
		this.licensibleIssue = request.getLicenseVersion();
	}

	/**
	 * Copies the identifiers, status, counters, dates and device id. salesId, machineNo, alias and
	 * policy keep their defaults of 0, "", "" and null, and the copy gets its own Licensibility in
	 * the unused state.
	 */
	public License(License license) {
		this();
		this.serviceId = license.getServiceId();
		this.licenseId = license.getLicenseId();
		this.contentId = license.getContentId();
		this.policyId = license.getPolicyId();
		this.commodityId = license.getCommodityId();
		this.status = license.getStatus();
		this.totalUseCnt = license.getTotalUseCnt();
		this.creaditsLeft = license.getCreaditsLeft();
		this.firstIssueDate = license.getFirstIssueDate();
		this.lastIssueDate = license.getLastIssueDate();
		this.firstUsedDate = license.getFirstUsedDate();
		this.firstUsedDateAfterReIssue = license.getFirstUseDateAfterReIssue();
		this.lastStartDate = license.getLastStartDate();
		this.lastEndDate = license.getLastEndDate();
		this.startDate = license.getStartDate();
		this.endContractDate = license.getEndContractDate();

		this.deviceId = license.getDeviceId();
		this.licensiblePC = license.getLicensiblePC();
		this.licensibleIssue = license.getLicensibleIssue();
	}

	/**
	 * Example: "12-34-56" becomes "123456". The field keeps its hyphens, and getLicenseId returns
	 * this stripped form.
	 */
	private String getLicenseIdNoHyphen() {
		if (licenseId == null)
			return null;
		return licenseId.replace("-", "");
	}

	public void cancel() {
		licensibility.resetState();
	}

	public Licensibility.CheckResult checkAndInvalidate(){
		return licensibility.checkAvailability();
	}

	public void end(){
		this.licensibility.end();
	}

	public String getAlias() {
		return this.alias;
	}

	public String getCommodityId() {
		return commodityId;
	}

	/**
	 * Long.parseLong throws NumberFormatException when commodityId is null or not a decimal
	 * number.
	 */
	public long getCommodityIdNum(){
		return Long.parseLong(commodityId);
	}

	public String getContentId() {
		return this.contentId;
	}

	public int getCreaditsLeft() {
		return this.creaditsLeft;
	}

	public String getDeviceId() {
		return this.deviceId;
	}

	public long getEndContractDate() {
		return this.endContractDate;
	}

	/**
	 * Example: license id "AB-CD" with device id "D1" gives "ABCD-D1", and with an empty device id
	 * it gives "ABCD". A null license id is appended as the text "null".
	 */
	public String getFileName() {
		String fileName;
		StringBuilder fileNameBuilder = new StringBuilder();
		fileNameBuilder.append(this.getLicenseIdNoHyphen());
		if(!TextUtils2.isEmptyOrZero(this.deviceId)) {
			fileNameBuilder.append("-");
			fileNameBuilder.append(this.deviceId);
		}
		fileName = fileNameBuilder.toString();

		return fileName;
	}

	public long getFirstIssueDate() {
		return firstIssueDate;
	}

	public long getFirstUseDateAfterReIssue() {
		return firstUsedDateAfterReIssue;
	}

	public long getFirstUsedDate() {
		return this.firstUsedDate;
	}

	public long getLastEndDate() {
		return lastEndDate;
	}

	public long getLastIssueDate() {
		return this.lastIssueDate;
	}

	public long getLastStartDate() {
		return lastStartDate;
	}

	public String getLicenseId() {
		return getLicenseIdNoHyphen();
	}

	public Licensibility getLicensibility(){
		return this.licensibility;
	}

	public Integer getLicensibleIssue() {
		return this.licensibleIssue;
	}

	public Integer getLicensiblePC() {
		return this.licensiblePC;
	}

	public String getMachineNo() {
		return this.machineNo;
	}

	public Policy getPolicy() {
		return policy;
	}

	public String getPolicyId() {
		return this.policyId;
	}

	public int getSalesId() {
		return salesId;
	}

	public String getServiceId() {
		return this.serviceId;
	}

	public long getStartDate() {
		return startDate;
	}

	public int getStatus() {
		return this.status;
	}

	public int getTotalUseCnt() {
		return this.totalUseCnt;
	}

	public void invalidate(){
		this.licensibility.invalidate();
	}

	public boolean isUsing() {
		return this.licensibility.isUsing();
	}

	public void setAlias(String alias) {
		if (TextUtils2.isEmptyOrZero(alias)){
			this.alias = "";
		} else {
			this.alias = alias;
		}
	}

	public void setCommodityId(String commodityId) {
		this.commodityId = commodityId;
	}

	/**
	 * Stores the decimal text, so 42 becomes "42".
	 */
	public void setCommodityIdNum(long commodityId){
		this.commodityId = String.valueOf( commodityId );
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	public void setCreaditsLeft(int creaditsLeft) {
		this.creaditsLeft = creaditsLeft;
	}

	/**
	 * Any value that TextUtils2.isEmptyOrZero accepts is stored as "", which also leaves the file
	 * name without its device suffix.
	 */
	public void setDeviceId(String deviceId) {
		if (TextUtils2.isEmptyOrZero(deviceId)){
			this.deviceId = "";
		} else {
			this.deviceId  = deviceId;
		}
	}

	public void setEndContractDate(long endContractDate) {
		this.endContractDate = endContractDate;
	}

	public void setFirstIssueDate(long firstIssueDate) {
		this.firstIssueDate = firstIssueDate;
	}

	public void setFirstUseDateAfterReIssue(long firstUseDateAfterReIssue) {
		this.firstUsedDateAfterReIssue = firstUseDateAfterReIssue;
	}

	public void setFirstUsedDate(long firstUsedDate) {
		this.firstUsedDate = firstUsedDate;
	}

	public void setLastEndDate(long lastEndDate) {
		this.lastEndDate = lastEndDate;
	}

	public void setLastIssueDate(long lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public void setLastStartDate(long lastStartDate) {
		this.lastStartDate = lastStartDate;
	}

	public void setLicenseId(String licenseId) {
		this.licenseId = licenseId;
	}

	public void setLicensibleIssue(Integer licensibleIssue) {
		this.licensibleIssue = licensibleIssue;
	}

	public void setLicensiblePC(Integer licensiblePC) {
		this.licensiblePC = licensiblePC;
	}

	public void setMachineNo(String machineNo) {
		this.machineNo = machineNo;
	}

	public void setPolicy(Policy policy) {
		this.policy = policy;
	}

	public void setPolicyId(String policyId) {
		this.policyId = policyId;
	}

	public void setSalesId(int salesId) {
		this.salesId = salesId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setStartDate(long startDate) {
		this.startDate = startDate;
	}

	public void setStatus(int status){
		this.status = status;
	}

	public void setTotalUseCnt(int totalUseCnt) {
		this.totalUseCnt = totalUseCnt;
	}

	public void use(){
		this.licensibility.use();
	}
}
