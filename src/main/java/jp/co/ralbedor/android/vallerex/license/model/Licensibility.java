/*
 * Tracks whether a License is in use through a State object and decides whether the license may be
 * used now. checkAvailability checks in order the status, three clock-rollback checks enabled by
 * the policy's InvalidCondition, the start date, the contract end and the remaining credits. Some
 * failures set the status to invalid and write the license through CypherFile. use and end bracket
 * one use and update its timestamps, use count and credits. Once the status is valid, the
 * license's policy is dereferenced.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import jp.co.ralbedor.android.vallerex.license.LicenseException;

import java.util.Date;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;

import storage.FileType;

public class Licensibility {

	public enum CheckResult{
		AVAILABLE
		,INVALID_STATUS
		,UNMUCH_LOGON_USER
		,P_BEFORE_ISSUE_DATE
		,P_BEFORE_LAST_START_DATE
		,P_BEFORE_LAST_END_DATE
		,L_BEFORE_START_DATE
		,L_PASSED_END_CONTRACT_DATE
		,L_OVER_USER_LIMIT
		,L_OVER_ACCES_LIMIT
		,CORRUPTED_FILE
	}

    private final License                license;
    private       State                   state;
    /**
     * Invalidates and saves only when the illegal-current-time check is true. Callers ignore the
     * returned boolean and return their own result either way.
     */
    private boolean invalidateOnIllegalTime( Policy policy){
        if (policy.getInvalidFlag().checkIllegalCurrentTime()){
        	this.invalidate();
    		this.saveLicenseFile();
            return true;
        }
        return false;
    }
    public License getLicense(){
    	return this.license;
    }
    public void resetState(){
    	state = new UnusedState( );
    }
    public Licensibility( License license ){
    	this.license = license;
    	this.state   = new UnusedState( );
    }
    /**
     * A failed save is printed and swallowed, so the in-memory status stays invalid even when the
     * file was not written.
     */
    private void saveLicenseFile(){
        CypherFile licenseFile = new CypherFile(FileType.LICENSE_FILE);
        licenseFile.setDataSource(license);
		try {
			licenseFile.saveFile();
		} catch ( LicenseException e ) {
			e.printStackTrace();
		}
    }

    public CheckResult checkAvailability(){

        int licenseStatus = this.license.getStatus();
        // Only STATUS_VALID goes on to the date and credit checks.
        switch (licenseStatus) {
        case License.STATUS_VALID:
            break;
        case License.STATUS_HOLD:
            return CheckResult.INVALID_STATUS;
        case License.STATUS_INVALID:
        	return CheckResult.INVALID_STATUS;
        default:
            return CheckResult.CORRUPTED_FILE;
        }

		Date      date = new Date();
		long  nowTime = date.getTime();

		// A current time earlier than a recorded date means the clock was turned back
		if ((this.license.getPolicy().getInvalidFlag().checkBeforeIssueDate())
				&& ((nowTime < this.license.getFirstIssueDate())
						|| ((this.license.getLastIssueDate() > 0) && nowTime < this.license.getLastIssueDate()))){
			// Reached when the flag is on and now precedes firstIssueDate, or precedes a nonzero
			// lastIssueDate. Example: firstIssueDate 1000 and now 900 gives P_BEFORE_ISSUE_DATE.
			invalidateOnIllegalTime(this.license.getPolicy());
			return CheckResult.P_BEFORE_ISSUE_DATE;
		}

		if( this.license.getPolicy().getInvalidFlag().checkBeforeLastEndDate() ){
			if( nowTime < this.license.getLastEndDate() ){
    			invalidateOnIllegalTime(this.license.getPolicy());
				return CheckResult.P_BEFORE_LAST_END_DATE;
			}
		}

		if( this.license.getPolicy().getInvalidFlag().checkBeforeLastStartDate() ){
			if( nowTime < this.license.getLastStartDate() ){
    			invalidateOnIllegalTime(this.license.getPolicy());
				return CheckResult.P_BEFORE_LAST_START_DATE;
			}
		}

		// A startDate of 0 means no start date, so this check is skipped.
		if( ( 0 < this.license.getStartDate() ) && nowTime < this.license.getStartDate() ){
			return CheckResult.L_BEFORE_START_DATE;
		}

		// Example: endContractDate 5000 and now 6000 gives L_PASSED_END_CONTRACT_DATE. The status
		// is set to invalid only when checkPassedValidTime is true.
		if( this.license.getEndContractDate() != 0 && this.license.getEndContractDate() < nowTime ){
			if ( this.license.getPolicy().getInvalidFlag().checkPassedValidTime() ){
				this.invalidate();
				this.saveLicenseFile();
			}
				return CheckResult.L_PASSED_END_CONTRACT_DATE;
		}

		if( this.license.getPolicy().getPolicyFlag().checkAccessLimit() &&
				( this.license.getCreaditsLeft() <= 0 ) ){
			this.invalidate();
			this.saveLicenseFile();
			return CheckResult.L_OVER_ACCES_LIMIT;
		}

		return CheckResult.AVAILABLE;
    }
    public void invalidate(){
		this.license.setStatus( License.STATUS_INVALID );
		this.state = new InavailableState();
    }
    public boolean isUsing(){
        return this.state.isUsing();
    }
	/**
	 * An end while in use records lastEndDate. If credits are then used up under the access limit,
	 * the state becomes invalid instead of unused, and no file is saved here.
	 */
	public void end() {
		if( this.state.isUsing() ){
	    	this.license.setLastEndDate( new java.util.Date().getTime() );
	    	if( this.license.getPolicy().getPolicyFlag().checkAccessLimit() &&
	    			( this.license.getCreaditsLeft() <= 0 ) ){
	    		this.invalidate();
	    		return;
	    	}
		}
		this.state = new UnusedState();
	}
    /**
     * The counts change only on a move from not using to using, so a second call before end counts
     * nothing. The first-use dates are set only while they are 0. Credits drop under the access
     * limit, for example from 3 to 2.
     */
    public void use(){
    	if ( !this.state.isUsing() ){
    		long nowTime = new Date().getTime();
	        if( this.license.getFirstUsedDate() == 0L ) {
	            this.license.setFirstUsedDate( nowTime );
	        }
	        if( this.license.getFirstUseDateAfterReIssue() == 0L ) {
	            this.license.setFirstUseDateAfterReIssue( nowTime );
	        }
	        this.license.setLastStartDate( nowTime );
	        this.license.setTotalUseCnt( this.license.getTotalUseCnt() + 1);
	        if( this.license.getPolicy().getPolicyFlag().checkAccessLimit() ){
	            this.license.setCreaditsLeft( this.license.getCreaditsLeft() - 1 );
	        }
    	}
        this.state = new UsingState( );
    }


}
