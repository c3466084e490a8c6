/*
 * Asks the user to confirm a recovery run and hands the choice back to its target fragment. The id
 * argument picks the confirmation texts, the progress title and message to show next, and the sync
 * mode. Ids 1 and 2 lead to mode 2 with the quick progress texts; anything else leads to mode 3
 * with the full recovery texts. The positive button calls onRecoveryAction with these values, and
 * the negative button calls onRecoveryCancel.
 */
package jp.co.zalsavel.viewer.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ixtezo.dlsiteviewer.R

/**
 * データ復旧確認ダイアログ
 * 
 */
class RecoveryDialogFragment : DialogFragment() {

    /**
     * Implemented by the fragment passed to setTargetFragment; both button handlers cast
     * targetFragment to it.
     */
    interface OnRecoveryDialogListener {
        fun onRecoveryAction(titleResId: Int, messageResId: Int, mode: Int)
        fun onRecoveryCancel()

    }

    /* Fragment */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing argument bundle gives null and a missing key gives 0, and both fall to the
        // else branch with mode 3.
        val mode = arguments?.getInt(ARG_PARAM_ID)
        when (mode) {
            1 -> {
                return createDialog(
                        R.string.recovery_confirm_test_title,
                        R.string.recovery_confirm_test_message,
                        R.string.recovery_confirm_test_ok,
                        R.string.recovery_confirm_test_cancel,
                        R.string.recovery_quick_title,
                        R.string.recovery_quick_message,
                        2)
            }
            2 -> {
                return createDialog(
                        R.string.recovery_confirm_quick_title,
                        R.string.recovery_confirm_quick_message,
                        R.string.recovery_confirm_quick_ok,
                        R.string.recovery_confirm_quick_cancel,
                        R.string.recovery_quick_title,
                        R.string.recovery_quick_message,
                        2)
            }
            else -> {
                return createDialog(
                        R.string.recovery_confirm_title,
                        R.string.recovery_confirm_message,
                        R.string.recovery_confirm_ok,
                        R.string.recovery_confirm_cancel,
                        R.string.recovery_title,
                        R.string.recovery_message,
                        3)
            }
        }
    }

    /* 表示制御 */

    private fun createDialog(titleResId: Int, messageResId: Int, positiveResId: Int, negativeResId: Int,
                             progressTitleResId: Int, progressMessageResId: Int, mode: Int): Dialog {

        val l = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            onPositiveClicked(progressTitleResId, progressMessageResId, mode, dialogInterface, index)
        }
        val l2 = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            onNegativeClicked(dialogInterface, index)
        }

        // Not cancelable, so the back key cannot close the dialog, and the dialog closes only
        // through a button whose handler reaches the listener.
        return AlertDialog.Builder(context)
                .setTitle(titleResId)
                .setMessage(messageResId)
                .setCancelable(false)
                .setPositiveButton(positiveResId, l)
                .setNegativeButton(negativeResId, l2)
                .create()
    }

    /* AlertDialog.Builder.DialogInterface.OnClickListener */

    private fun onPositiveClicked(progressTitleResId: Int, progressMessageResId: Int,
                                  mode: Int, dialogInterface: DialogInterface, index: Int) {
        // Throws if no target fragment implementing the listener was set; the dialogInterface and
        // index parameters are not used.
        val t = targetFragment as OnRecoveryDialogListener
        t.onRecoveryAction(progressTitleResId, progressMessageResId, mode)
    }

    private fun onNegativeClicked(dialogInterface: DialogInterface, index: Int) {
        val t = targetFragment as OnRecoveryDialogListener
        t.onRecoveryCancel()
    }

    companion object {

        private val ARG_PARAM_ID = "id"

        /**
         * The id is stored in the arguments, so the same texts and mode are chosen again when the
         * dialog is re-created.
         */
        fun newInstance(id: Int): RecoveryDialogFragment {
            val dialogFragment = RecoveryDialogFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM_ID, id)
            dialogFragment.arguments = args
            return dialogFragment
        }
    }
}
