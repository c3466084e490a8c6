/*
 * Wraps a policy's invalidation flag value. Each check passes that value to a native method and
 * reports true only when the result is 0. Licensibility uses these checks to decide whether clock
 * rollback or passing the end date invalidates a license.
 */
package jp.co.ralbedor.android.vallerex.license.model;

public class InvalidCondition {
    private final int value;

	// The native checks report a match as 0
	private boolean isZero(int flag) {
        return flag == 0;
    }

	public int getValue() {
		return value;
	}

	public InvalidCondition(int value) {
		this.value = value;
	}

    private native int isBeforeIssueDate(int value);

    private native int isBeforeLastEndDate(int value);

    private native int isBeforeLastStartDate(int value);
    
    private native int isIllegalCurrentTime(int value);
    
    private native int isPassedValidTime(int value);


    /**
     * True here enables the issue-date rollback check in Licensibility.checkAvailability.
     */
    public boolean checkBeforeIssueDate() {
        return isZero(isBeforeIssueDate(value));
    }

    public boolean checkBeforeLastEndDate() {
        return isZero(isBeforeLastEndDate(value));
    }

    public boolean checkBeforeLastStartDate() {
        return isZero(isBeforeLastStartDate(value));
    }
    
    public boolean checkIllegalCurrentTime() {
        return isZero(isIllegalCurrentTime(value));
    }
    
    
    public boolean checkPassedValidTime() {
        return isZero(isPassedValidTime(value));
    }
}
