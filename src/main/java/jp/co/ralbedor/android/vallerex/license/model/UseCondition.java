/*
 * Wraps a policy's use flag value. Each check passes that value to a native method and reports
 * true only when the result is 0. Licensibility calls checkAccessLimit to decide whether each use
 * consumes a credit and whether 0 credits invalidates the license.
 */
package jp.co.ralbedor.android.vallerex.license.model;

public class UseCondition {
    private final int value;
    
    // The native checks report a match as 0
    private boolean isZero(int value) {
        return value == 0;
    }
    
    public int getValue() {
		return value;
	}

	public UseCondition(int value) {
		this.value = value;
	}

	private native int isAccessLimit(int value);

	private native int isAuthenticateAtIssue(int value);

	private native int isAuthenticateAtMake(int value);

	private native int isInvalidDate(int value);

	private native int isMakeAtIssue(int value);

	private native int isMaxLicensibleIssue(int value);

	private native int isMaxLicensiblePC(int value);
    
    private native int isUserLimit(int value);

	private native int isValidDate(int value);

	private native int isValidTerm(int value);

	private native int isValidTermPC(int value);
    

    /**
     * True here makes use decrement the remaining credits.
     */
    public boolean checkAccessLimit() {
        return isZero(isAccessLimit(value));
    }

    public boolean checkUserLimit() {
    	return isZero(isUserLimit(value));
    }
}
