/*
 * State in which nothing is allowed: use and end both refuse with false, and isUsing reports
 * false.
 */
package jp.co.ralbedor.android.vallerex.license.model;

public class InavailableState implements State
{
	@Override
	public boolean end(Licensibility licensibility)
	{
		return false;
	}

	@Override
	public boolean isUsing()
	{
		return false;
	}

	@Override
	public boolean use(Licensibility licensibility)
	{
		return false;
	}
}
