/*
 * State for a license not in use: use records a start on the license and always succeeds, while
 * end is refused and isUsing is false.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import java.util.Date;

public class UnusedState implements State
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
		long nowDateIssueDate = new Date().getTime();
		
		// Zero means never set, so each first-use date is written once and later starts leave it
		// alone.
		if (0 == licensibility.getLicense().getFirstUsedDate())
			licensibility.getLicense().setFirstUsedDate(nowDateIssueDate);

		if (0 == licensibility.getLicense().getFirstUseDateAfterReIssue())
			licensibility.getLicense().setFirstUseDateAfterReIssue(nowDateIssueDate);
		
		licensibility.getLicense().setLastStartDate(nowDateIssueDate);
		licensibility.getLicense().setTotalUseCnt(licensibility.getLicense().getTotalUseCnt() + 1);
		
		// Only access-limited policies spend a credit per start, e.g. 3 credits left becomes 2;
		// UsingState.end locks the license once this reaches zero.
		if (licensibility.getLicense().getPolicy().getPolicyFlag().checkAccessLimit())	// コストカウントするか
			licensibility.getLicense().setCreaditsLeft(licensibility.getLicense().getCreaditsLeft() - 1);	// ライセンス消費をカウントする
		
		return true;
	}
}
