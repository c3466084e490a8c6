/*
 * Holds one commodity's code, name, URL, message and detail text plus two counts, as a plain
 * mutable bean filled in through setters.
 */
package app.license2;

public class CommodityInfo {
	private String commodityCode;
	private String commodityName;
	private String commodityUrl;
	private String message;
	private String detail;
	/**
	 * Both counts start at -1 and keep that value until a setter runs, so -1 separates a count
	 * never supplied from a real zero.
	 */
	private int maxCount = -1;
	private int count = -1;
	
	public String getCommodityName() {
		return commodityName;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public String getCommodityUrl() {
		return commodityUrl;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getCommodityCode() {
		return commodityCode;
	}
	
	public void setCommodityName(String commodityName) {
		this.commodityName = commodityName;
	}
	
	public void setCommodityUrl(String commodityUrl) {
		this.commodityUrl = commodityUrl;
	}
	
	public void setCommodityCode(String commodityCode) {
		this.commodityCode = commodityCode;
	}
}
