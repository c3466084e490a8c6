/*
 * Registers a single repository whose entries are FormatHandler requests for the dlst, pdf and cpd
 * extensions, the same ones ContentHandlerFactory dispatches on.
 */
package drm.login;

import app.viewer.ItemRepository;
import app.viewer.LicenseRequest;

public class FormatRegistry extends ItemRepository
{
	static public void install()
	{
		if(instance==null)
			instance=new FormatRegistry();
	}

	@Override
	protected LicenseRequest loadEntry(String id)
	{
		return new FormatHandler(id);
	}

	class FormatHandler extends LicenseRequest
	{

		public FormatHandler(String id)
		{
			super(id);
		}

		@Override
		protected String[] getExtensions()
		{
			return new String[]{"dlst", "pdf", "cpd"};
		}
	}
}
