/*
 * Shows an optional dialog summarizing a license's remaining period and credits, then reports
 * acceptance or cancellation to an AlertCallback and an optional LicenseCallback. The caller sets
 * the license, optionally sets the listener, and then calls showAlert, which builds the message
 * from the license and the three flags given at construction. An empty message skips the dialog
 * and reports acceptance at once. Otherwise the dialog is shown on the main thread, and button
 * clicks are posted through a Handler so notifications run on the looper of the thread that asked
 * for the alert.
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
import jp.co.ralbedor.android.vallerex.license.model.License;

public class LicenseUsageAlert {
    /**
     * Optional second receiver of the outcome, told after callback; while null only callback hears
     * of it.
     */
    private LicenseCallback listener;
    /**
     * Set through setLicense before showAlert; with no license the message is empty and acceptance
     * is reported with a null license.
     */
    private License license;
    private final AlertCallback callback;
    /**
     * showInfo enables the period text; countCredits or allowInquiry enables the credit count;
     * allowInquiry also adds the inquiry line and the Cancel button.
     */
    private boolean showInfo;
    private boolean countCredits;
    private boolean allowInquiry;

    public LicenseUsageAlert(AlertCallback callback, boolean showInfo, boolean countCredits, boolean allowInquiry) {
        this.callback = callback;
        this.showInfo = showInfo;
        this.countCredits = countCredits;
        this.allowInquiry = allowInquiry;
    }

    /**
     * Picks one message form in priority order: period with credits, period only, credits only.
     * When none applies, or no license is set, the result is empty, and showAlert then shows no
     * dialog.
     */
    private String buildUsageMessage(Activity activity) {
        if (license == null) {
            return "";
        }

        Date startDate= null;
        Date endDate = null;
        if (license.getStartDate() != 0) {
            startDate = new Date(license.getStartDate());
        }

        if (startDate != null) {
            long msStart = startDate.getTime();
            Date now = new Date();
            long msNow = now.getTime();
        }

        // The end date is the earlier of the policy expiry and the contract end when both are
        // non-zero, else whichever is non-zero, else none; e.g. expiry 1,000,000 ms and contract
        // end 900,000 ms give 900,000.
        if (license.getPolicy().getExpiryDate() != 0 && license.getEndContractDate() != 0) {
            long minEndDate = (license.getPolicy().getExpiryDate() < license.getEndContractDate()) ? license.getPolicy().getExpiryDate() : license.getEndContractDate();
            endDate = new Date(minEndDate);
        } else if (license.getPolicy().getExpiryDate() != 0) {
            endDate = new Date(license.getPolicy().getExpiryDate());
        } else if (license.getEndContractDate() != 0) {
            endDate = new Date(license.getEndContractDate());
        }
        
        boolean bOneDay = false;
        boolean bOneMinute = false;
        long sec = 0;
        if (endDate != null) {
            long endMs = endDate.getTime();
            Date nowDate = new Date();
            long nowMs = nowDate.getTime();
            // Whole seconds left until the end date; a date already past gives a negative value,
            // which lands in the under-a-minute case.
            sec = (endMs - nowMs)/1000;
            // Under 60 seconds selects the minute wording, under 86,400 seconds (one day) the
            // hours-and-minutes wording, and anything longer the plain date wording.
            if (sec < 60) {
                bOneMinute = true;
                bOneDay = false;
            } else if (sec < (24*60*60)) {
                bOneMinute = false;
                bOneDay = true;
            } else {
                bOneMinute = false;
            	bOneDay = false;
            }
        }
        
        StringBuffer sb = new StringBuffer();

        // Needs a positive date, credits left and either credit flag; the next branch catches a
        // positive date without usable credits, the last one credits without the period text.
        if (showInfo && (countCredits || allowInquiry) && (0 < license.getPolicy().getExpiryDate() || 0 < license.getEndContractDate()) && license.getCreaditsLeft() > 0) {
            if (bOneDay) {
                // Splits the remaining time into hours and minutes: sec = 5,430 gives 5,430/3600 =
                // 1 hour and (5,430/60)%60 = 30 minutes.
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_PERIOD_ONE_DAY_AND_TIMES", (sec/3600), ((sec/60)%60), DateFormats.formatLocalized(endDate), license.getCreaditsLeft()));
            } else if (bOneMinute) {
                // Under a minute the message carries the raw seconds left.
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_PERIOD_ONE_MINUTE_AND_TIMES", (sec), DateFormats.formatLocalized(endDate), license.getCreaditsLeft()));
            } else {
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_PERIOD_AND_TIMES", DateFormats.formatLocalized(endDate), license.getCreaditsLeft()));
            }
            if (allowInquiry) {
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_INQUIRY"));
            }
        } else if (showInfo && (0 < license.getPolicy().getExpiryDate() || 0 < license.getEndContractDate())) {
            if (bOneDay) {
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_PERIOD_ONE_DAY", (sec/3600), ((sec/60)%60), DateFormats.formatLocalized(endDate)));
            } else if (bOneMinute) {
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_PERIOD_ONE_MINUTE", (sec), DateFormats.formatLocalized(endDate)));
            } else {
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_PERIOD", DateFormats.formatLocalized(endDate)));
            }
        } else if ((countCredits || allowInquiry) && license.getCreaditsLeft() > 0) {
            sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_TIMES", license.getCreaditsLeft()));
            if (allowInquiry) {
                sb.append(Messages.getMessage("LI_USE_ALERT_LABEL_INQUIRY"));
            }
        }
        return sb.toString();
    }

    /**
     * Tells callback of the cancellation first, then hands the listener onNoLicense.
     */
    private void notifyCancelled() {
        if (callback != null) {
            callback.onCancel();
        }
        if (listener != null) {
            listener.onNoLicense();
        }
    }

    /**
     * The dialog is not cancelable, so only its buttons close it. It shows OK and Cancel only when
     * inquiry is allowed and credits remain; otherwise it shows a single OK under an empty title.
     * Each click dismisses the dialog and posts the notification to handler, so it runs on that
     * handler's thread; with a null handler nothing is reported.
     */
    private void showDialog(final Handler handler, String message, Activity activity) {
        Dialog alertDialog;

        if (allowInquiry && license.getCreaditsLeft() > 0) {
            alertDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle(Messages.getMessage("LI_USE_ALERT_TITLE"))
                    .setMessage(message)
                    .setPositiveButton(Messages.getMessage("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        dispatchAccept(LicenseUsageAlert.this);
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    }).setNegativeButton(Messages.getMessage("LI_COMMON_BUTTON_CANCEL"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        dispatchCancel(LicenseUsageAlert.this);
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                }).create();
        } else {
            alertDialog = new AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setTitle("")
                    .setMessage(message)
                    .setPositiveButton(Messages.getMessage("LI_COMMON_BUTTON_OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        dispatchAccept(LicenseUsageAlert.this);
                                    }
                                });
                            }
                            dialog.dismiss();
                        }
                    }).create();
        }

        if (activity != null) {
            alertDialog.setOwnerActivity(activity);
        }
        alertDialog.show();
    }

    /**
     * Reports acceptance with the current license to callback first, then to listener.onLicense.
     */
    private void notifyAccepted() {
        if (callback != null) {
            callback.onAccept(license);
        }

        if (listener != null) {
            listener.onLicense(license);
        }
    }

    public void setListener(LicenseCallback listener) {
        this.listener = listener;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    /**
     * An empty message reports acceptance synchronously on the calling thread, with no dialog.
     * Otherwise the dialog is built on the main thread, which mHandler targets.
     */
    public void    showAlert(Activity activity) {
        String message = buildUsageMessage(activity);

        if (message == null || message.isEmpty() || message.length() == 0) {
            notifyAccepted();
        } else {
            Handler mHandler = HandlerFactory.create(Looper.getMainLooper());
            // From a thread other than the activity's main thread, the dialog is posted to the
            // main looper inside an AlertRunnable. The runnable carries a handler for this thread
            // so the outcome comes back here.
            if (!Thread.currentThread().equals(activity.getMainLooper().getThread())) {
                // A thread without a looper gets one prepared first, since Looper.myLooper() is
                // null until then. Looper.loop() then blocks this thread, running its queue so the
                // posted accept or cancel notification can be delivered on it.
                if (Looper.myLooper() == null) {
                    Looper.prepare();
                    mHandler.post(new AlertRunnable(HandlerFactory.create(Looper.myLooper()), message, activity));
                    Looper.loop();
                } else {
                    // A thread that already has a looper posts and returns at once; the outcome
                    // arrives later through that looper.
                    Runnable runnable = new AlertRunnable(HandlerFactory.create(Looper.myLooper()), message, activity);
                    mHandler.post(runnable);
                }
            } else {
                // On the main thread the dialog is shown directly, and outcomes go through the
                // main-looper handler.
                showDialog(mHandler, message, activity);
            }
        }
    }

    /**
     * Runs on the main looper to show the dialog, keeping the requesting thread's handler so
     * button clicks report back to that thread.
     */
    class AlertRunnable implements Runnable {

        Handler handler;
        String message;
        Activity activity;

        AlertRunnable(Handler handler, String message, Activity activity) {
            this.handler = handler;
            this.message = message;
            this.activity = activity;
        }

        @Override
        public void run() {
            showDialogFromWorker(LicenseUsageAlert.this, handler, message, activity);
        }
    }

    /**
     * These static helpers forward to the private instance methods for the runnable and the click
     * listeners above.
     */
    static void showDialogFromWorker(LicenseUsageAlert alert, Handler handler, String message, Activity activity) {
        alert.showDialog(handler, message, activity);
    }

    static void dispatchAccept(LicenseUsageAlert alert) {
        alert.notifyAccepted();
    }

    static void dispatchCancel(LicenseUsageAlert alert) {
        alert.notifyCancelled();
    }
}
