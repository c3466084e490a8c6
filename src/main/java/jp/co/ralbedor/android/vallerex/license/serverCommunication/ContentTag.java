/*
 * Plain holder for a content's id, key, name and vendor name. Fields start null, and the setters
 * store values exactly as given, with none of the null-to-"" conversion the device tags apply.
 */
package jp.co.ralbedor.android.vallerex.license.serverCommunication;

public class ContentTag
{
	private String contentId;
	private String contentKey;
	private String contentName;
	private String vendorName;

	public String getContentId()
	{
		return contentId;
	}

	public String getContentKey()
	{
		return contentKey;
	}

	public String getContentName()
	{
		return contentName;
	}

	public String getVendorName()
	{
		return vendorName;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}

	public void setContentName(String contentName)
	{
		this.contentName = contentName;
	}

	public void setVendorName(String vendorName)
	{
		this.vendorName = vendorName;
	}
}
