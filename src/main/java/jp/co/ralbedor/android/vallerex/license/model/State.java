/*
 * Contract for license usage states: use starts a use, end finishes one, and isUsing tells whether
 * a use is running.
 */
package jp.co.ralbedor.android.vallerex.license.model;

public interface State
{
	public boolean end(Licensibility licensibility);
	
	public boolean isUsing();
	
	public boolean use(Licensibility licensibility);
}
