/*
 * Tests the rules License.checkAndInvalidate applies, and the credit counting of use and end.
 * licence builds each License with a Policy whose anonymous InvalidCondition and UseCondition
 * subclasses give fixed answers. rollbackCheck switches the three before-date checks on or off
 * together. The illegal-clock and passed-valid-time checks always answer false, so those paths are
 * never taken here. Each licence starts valid, with its first issue a day before now.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.ralbedor.android.vallerex.license.model.Licensibility.CheckResult;

/**
 * A stored licence's date and credit rules. The policy's flag bits are read by the engine, so the
 * policy here holds flags that answer as its bits would.
 */
@RunWith(RobolectricTestRunner.class)
public class LicensibilityTest {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;

    private static License licence(boolean rollbackCheck, boolean accessLimit) {
        Policy policy = new Policy();
        policy.setInvalidFlag(new InvalidCondition(0) {
            @Override
            public boolean checkBeforeIssueDate() {
                return rollbackCheck;
            }

            @Override
            public boolean checkBeforeLastEndDate() {
                return rollbackCheck;
            }

            @Override
            public boolean checkBeforeLastStartDate() {
                return rollbackCheck;
            }

            @Override
            public boolean checkIllegalCurrentTime() {
                return false;
            }

            @Override
            public boolean checkPassedValidTime() {
                return false;
            }
        });
        policy.setPolicyFlag(new UseCondition(0) {
            @Override
            public boolean checkAccessLimit() {
                return accessLimit;
            }
        });
        License licence = new License();
        licence.setPolicy(policy);
        licence.setStatus(License.STATUS_VALID);
        // A first issue a day in the past keeps the before-issue-date check from firing.
        licence.setFirstIssueDate(System.currentTimeMillis() - DAY);
        return licence;
    }

    @Test
    public void statusAndDateRules() {
        License licence = licence(true, false);
        assertEquals(CheckResult.AVAILABLE, licence.checkAndInvalidate());
        licence.setStatus(License.STATUS_HOLD);
        assertEquals(CheckResult.INVALID_STATUS, licence.checkAndInvalidate());
        // A status of 7 reports CORRUPTED_FILE, not INVALID_STATUS as the hold status does.
        licence.setStatus(7);
        assertEquals(CheckResult.CORRUPTED_FILE, licence.checkAndInvalidate());

        // the clock is behind the last use: turned back
        licence = licence(true, false);
        // A last use that ends a day after now makes the clock look turned back.
        licence.setLastEndDate(System.currentTimeMillis() + DAY);
        assertEquals(CheckResult.P_BEFORE_LAST_END_DATE, licence.checkAndInvalidate());
        // a policy that does not check it lets it pass
        licence.setPolicy(licence(false, false).getPolicy());
        assertEquals(CheckResult.AVAILABLE, licence.checkAndInvalidate());

        licence = licence(true, false);
        // A start date a day ahead reports that the licence has not started yet.
        licence.setStartDate(System.currentTimeMillis() + DAY);
        assertEquals(CheckResult.L_BEFORE_START_DATE, licence.checkAndInvalidate());
        licence.setStartDate(System.currentTimeMillis() - DAY);
        // The contract ended a second ago.
        licence.setEndContractDate(System.currentTimeMillis() - 1000);
        assertEquals(CheckResult.L_PASSED_END_CONTRACT_DATE, licence.checkAndInvalidate());
        // Neither date result invalidates the licence: its status is still valid after the check.
        assertEquals(License.STATUS_VALID, licence.getStatus());
    }

    @Test
    public void creditsAreSpentOncePerUseAndTheLastEndsTheLicence() {
        License licence = licence(true, true);
        licence.setCreaditsLeft(2);
        licence.use();
        // The second use, made while the licence is already in use, spends nothing: two credits
        // become one and the use count is 1.
        licence.use();
        assertTrue(licence.isUsing());
        assertEquals(1, licence.getCreaditsLeft());
        assertEquals(1, licence.getTotalUseCnt());
        licence.end();
        assertFalse(licence.isUsing());
        // A new use after end spends the last credit.
        licence.use();
        assertEquals(0, licence.getCreaditsLeft());
        licence.end();
        // Ending with no credits left invalidates the licence, and later checks report the status.
        assertEquals(License.STATUS_INVALID, licence.getStatus());
        assertEquals(CheckResult.INVALID_STATUS, licence.checkAndInvalidate());

        // without the access limit no credit is spent
        licence = licence(true, false);
        licence.setCreaditsLeft(1);
        licence.use();
        licence.end();
        // With the access limit off, the credit stays at 1 and the licence stays valid.
        assertEquals(1, licence.getCreaditsLeft());
        assertEquals(License.STATUS_VALID, licence.getStatus());
    }
}
