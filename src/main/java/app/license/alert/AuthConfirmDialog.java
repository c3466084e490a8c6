/*
 * Shows a success dialog that summarizes a granted license, then reports the OK press through an
 * optional AuthCallback. The message is assembled by buildConfirmMessage from the constructor's
 * dates, counts and four flags. hasMessage uses the same builder, so callers can skip a dialog
 * that would be empty. setActivity must be called before show, because show reads the activity's
 * main looper. show then builds the dialog on that main thread and arranges for the callback to
 * run on the thread that called show.
 */
package app.license.alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.Date;

import compat.HandlerFactory;

import vallerex.device.DateFormats;
import vallerex.device.Messages;

/**
 * A confirmation dialog for license authentication.
 */
public class AuthConfirmDialog {

    private Activity activity = null;
    private final Date startDate;
    private final Date endDate;
    private final Integer terminalCount;
    private final Integer timesCount;
    private final boolean alwaysFlag;
    private final boolean periodFlag;
    private final boolean terminalFlag;
    private final boolean timesFlag;

    /**
     * Optional; when null, pressing OK only dismisses the dialog.
     */
    private AuthCallback callback = null;

    /**
     * Constructor
     * @param startDate A start date of license.
     * @param endDate An end date of license.
     * @param terminalCount A terminal count of license.
     * @param timesCount A execute count of license.
     * @param alwaysFlag A flag of permanent license.
     * @param periodFlag A flag of the period license.
     * @param terminalFlag A flag of the terminal authentication.
     * @param timesFlag A flag of execute count authentication.
     */
    public AuthConfirmDialog(Date startDate, Date endDate,
                             Integer terminalCount, Integer timesCount,
                             boolean alwaysFlag, boolean periodFlag,
                             boolean terminalFlag, boolean timesFlag) {
        super();

        this.startDate = startDate;
        this.endDate = endDate;
        this.terminalCount = terminalCount;
        this.timesCount = timesCount;
        this.alwaysFlag = alwaysFlag;
        this.periodFlag = periodFlag;
        this.terminalFlag = terminalFlag;
        this.timesFlag = timesFlag;
    }


    /**
     * Concatenates up to four pieces, in the order permanent, period, terminal, times, with
     * nothing inserted between them. A piece is skipped when its flag is false or its data is
     * missing, so periodFlag with both dates null adds nothing. The result is an empty string when
     * no piece applies.
     */
    private CharSequence buildConfirmMessage(){
        StringBuilder confirmMessage = new StringBuilder();

        if (this.alwaysFlag) {
            confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_ALWAYS"));
        }

        if (this.periodFlag) {
            if (this.startDate != null && this.endDate != null) {
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_PERIOD",
                        DateFormats.formatLocalized(this.startDate),
                        DateFormats.formatLocalized(this.endDate)));
            } else if (this.startDate == null && this.endDate != null) {
                // Only the end date is known (startDate null, endDate set), so the end-contract
                // label replaces the date range.
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_END_CONTRACT_DATE",
                        DateFormats.formatLocalized(this.endDate)));
            } else if (this.startDate != null && this.endDate == null) {
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_START_DATE",
                        DateFormats.formatLocalized(this.startDate)));
            }
        }

        // For both counts, a positive value shows the number, zero gets its own label and a
        // negative value adds no text; a null count adds nothing even when its flag is set.
        if (this.terminalFlag && this.terminalCount != null) {
            if (terminalCount.intValue() > 0) {
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_TERMINAL", this.terminalCount));
            }
            else if (this.terminalCount.intValue() == 0) {
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_NO_TERMINAL"));
            }
        }

        if (this.timesFlag && this.timesCount != null) {
            if (this.timesCount.intValue() > 0) {
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_TIMES", this.timesCount));
            }
            else if (this.timesCount.intValue() == 0) {
                confirmMessage.append(Messages.getMessage("LI_CONFIRM_LABEL_NO_TIMES"));
            }
        }

        return confirmMessage.toString();
    }

    private void showSuccessDialog(final Handler callbackHandler) {
        String title = Messages.getMessage("LI_AUTH_SUCCESS_TITLE");
        CharSequence message = this.buildConfirmMessage();

        String okTitle = Messages.getMessage("LI_COMMON_BUTTON_OK");

        // setCancelable(false) keeps the back key from closing the dialog, so the OK button is how
        // the user dismisses it and reaches the callback path.
        Dialog alert = new AlertDialog.Builder(this.activity)
                .setCancelable(false)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(
                        okTitle,
                        new Dialog.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The callback is posted rather than called directly, so it runs
                                // on the callbackHandler's looper after this click handler
                                // returns; with a null handler the callback is never invoked.
                                if (callbackHandler != null) {
                                    callbackHandler.post(new Runnable() {
                                        public void run() {
                                            AuthConfirmDialog.this.invokeCallback();
                                        }
                                    });
                                }
                                dialog.dismiss();
                            }
                        }).create();
        if (this.activity != null) {
            alert.setOwnerActivity(this.activity);
        }
        alert.show();
    }

    private void invokeCallback() {
        if (this.callback != null) {
            this.callback.onSuccess();
        }
    }

    /**
     * @param callback AuthCallback object.
     */
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    /**
     * @param activity Activity object.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Whether this dialog has message or not.
     * @return message has or not.
     */
    public boolean hasMessage(){
        // Builds the full message again just to test its length; true exactly when at least one
        // piece in buildConfirmMessage applied.
        String message = this.buildConfirmMessage().toString();
        if (message != null && message.length() != 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Show this dialog.
     */
    public void show() {
        // Bound to the main looper; it is the target for work posted from other threads and the
        // callback handler when show already runs on the main thread.
        final Handler handler = HandlerFactory.create(Looper.getMainLooper());

        // Compares against the activity's main thread, so a null activity throws here.
        if (! Thread.currentThread().equals(activity.getMainLooper().getThread())) {
            // Carries the caller's handler to the main thread, so showSuccessDialog runs there
            // while the OK callback is posted back to the calling thread.
            class ShowSuccessTask implements Runnable {
                Handler handler = null;

                ShowSuccessTask(Handler callbackHandler) {
                    this.handler = callbackHandler;
                }

                public void run() {
                    AuthConfirmDialog.runShowSuccess(AuthConfirmDialog.this, this.handler);
                }
            }

            // Without a looper on this thread there is nothing to post the callback to, so one is
            // prepared first. Looper.loop then blocks this thread processing its queue, and show
            // does not return until that looper is quit.
            if (Looper.myLooper() == null) {
                Looper.prepare();
                handler.post(new ShowSuccessTask(HandlerFactory.create(Looper.myLooper())));
                Looper.loop();
            } else {
                // The calling thread already has a looper, so show returns right after posting and
                // the callback arrives through that existing loop.
                handler.post(new ShowSuccessTask(HandlerFactory.create(Looper.myLooper())));
            }

        } else {
            this.showSuccessDialog(handler);
        }
    }

    /**
     * Static entry points that forward to the private instance methods.
     */
    static void runShowSuccess(AuthConfirmDialog thiz, Handler handler) {
        thiz.showSuccessDialog(handler);
    }

    static void runCallback(AuthConfirmDialog thiz) {
        thiz.invokeCallback();
    }
}
