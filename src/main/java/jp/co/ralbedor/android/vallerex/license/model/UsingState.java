/*
 * State for a license in use: end stamps the end time and may lock the license, and use is
 * accepted with no change.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import java.util.Date;

public class UsingState implements State
{
	@Override
	public boolean end(Licensibility licensibility)
	{
		licensibility.getLicense().setLastEndDate((new Date()).getTime());
		
		// コストカウントするか
		if (licensibility.getLicense().getPolicy().getPolicyFlag().checkAccessLimit())
		{
			// Under an access-limited policy, credits at or below zero, e.g. the last of 1 spent
			// by UnusedState.use, set status 0.
			if (licensibility.getLicense().getCreaditsLeft() <= 0)
				licensibility.getLicense().setStatus(0);	// 利用をロック
		}
		
		return true;
	}

	@Override
	public boolean isUsing()
	{
		return true;
	}

	@Override
	public boolean use(Licensibility licensibility)
	{
		return true;
	}
}
