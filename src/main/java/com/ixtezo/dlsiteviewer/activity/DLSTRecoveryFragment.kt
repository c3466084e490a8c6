/*
 * Runs data recovery after an abnormal shutdown. On attach, or on an explicit action, it offers a
 * RecoveryDialogFragment, and the chosen mode starts ItemRepository.sync on a worker thread behind
 * a horizontal progress dialog. The fragment registers itself as the repository's sync listener:
 * onBegin sizes the bar, onItemChanged advances it, onComplete retitles it, and onPrepare or
 * onError close it with a toast. finishProgress is the common exit; it resets the counters,
 * unregisters the listener and nulls progressDialog, after which most callbacks return early. UI
 * work from callbacks is posted to the main looper.
 */
package com.ixtezo.dlsiteviewer.activity

import android.app.ProgressDialog
import android.content.Context
import android.os.Looper
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.viewer.AppBootstrap
import app.viewer.AppContainer
import app.viewer.ContentStorage
import app.viewer.ItemRepository
import app.error.ErrorCode
import com.ixtezo.dlsiteviewer.R
import compat.HandlerFactory
import app.error.ContentException
import app.error.ErrorInfo
import jp.co.zalsavel.viewer.view.RecoveryDialogFragment
import content.store.ContentDatabaseHolder

/**
 * 不正終了時データリカバリ
 *
 */
class DLSTRecoveryFragment : Fragment(), ItemRepository.SyncListener, RecoveryDialogFragment.OnRecoveryDialogListener {

    /**
     * Non-null only between showProgressDialog and finishProgress; the callbacks use the null
     * check to tell whether a recovery run is active.
     */
    private var progressDialog: ProgressDialog? = null
    /**
     * Number of onItemChanged calls in the current run, shown as the bar position.
     */
    private var progress = 0
    /**
     * Sync mode of the current run, set on the worker thread just before sync so that onBegin can
     * branch on it.
     */
    private var mode = 0
    /**
     * Set by the first onItemChanged; onPrepare reads it to choose between the success path and
     * the error path.
     */
    private var progressed = false

    /* 表示制御 */

    protected fun showProgressDialog(titleResId: Int, messageResId: Int, mode: Int) {
        // プログレス表示
        progressDialog = ProgressDialog(activity).also {
            it.setTitle(titleResId)
        }.apply {
            setMessage(getString(messageResId))
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            setCancelable(false)
            show()
        }

        // Registering before the thread starts means callbacks fired from sync already reach this
        // fragment.
        val ic = AppContainer.getInstance().getItemRepository()
        ic.addListener(this)

        // リカバリ処理
        val task = Runnable {
            // Assigned before ic.sync so that onBegin, which reads this.mode, sees the mode of
            // this run.
            mode.let { this.mode = it }
            val ic = AppContainer.getInstance().getItemRepository()
            val result = ic.sync(this.mode)
            // ダイアログを消して
            if (result != 1) {
                progressDialog?.dismiss()
                val h = HandlerFactory.createAsync(Looper.getMainLooper())
                h.post {
                    if (result == 2) {
                        Toast.makeText(activity, R.string.message_action_cancel, Toast.LENGTH_LONG).show()
                        finishProgress()
                    }
                }
            }
        }
        val t = Thread(task)
        t.start()
    }

    /**
     * データ復旧ダイアログ表示
     */
    private fun showRecoveryDialog() {
        // A null or empty key list means there is nothing to recover, so the progress state is
        // reset instead of asking.
        val itemKeys = AppContainer.getInstance().getItemRepository().getKeys()
        if (itemKeys != null && itemKeys.isNotEmpty()) {
            val fm = fragmentManager
            if (fm != null) {
                // Dialog id 1 selects the test-confirm texts in RecoveryDialogFragment, which
                // answers with sync mode 2; this fragment, as target, receives the button result.
                val dialog = RecoveryDialogFragment.newInstance(1)
                dialog.setTargetFragment(this, 0)
                dialog.show(fm, "RecoveryDialogFragment")
            }
        } else {
            // キーがない
            finishProgress()
        }
    }

    /**
     * プログレスダイアログ表示完了
     */
    private fun finishProgress() {
        progress = 0
        progressed = false
        val ic = AppContainer.getInstance().getItemRepository()
        ic.removeListener(this)
        progressDialog?.dismiss()
        progressDialog = null
    }

    /* メッセージ処理 */

    /**
     * 同期開始
     */
    override fun onBegin() {
        if (progressDialog == null) {
            return
        }
        // RecoveryDialogFragment passes only modes 2 and 3. Modes 1 and 2 size the bar by key
        // count, mode 3 by item count, and a missing item list ends the run with VE_01004.
        when (mode) {
            1, 2 -> {
                val itemKeys = AppContainer.getInstance().getItemRepository().getKeys()
                if (itemKeys != null) {
                    progressDialog?.max = itemKeys.size
                }
            }
            3 -> {
                val itemRepository = AppContainer.getInstance().getItemRepository()
                val items = try {
                    itemRepository.getItems()
                } catch (error: ContentException) {
                    onError(error.errorCode)
                    return
                }
                if (items != null) {
                    progressDialog?.max = items.size
                } else {
                    onError(ErrorCode.VE_01004)
                    return
                }
            }
        }
        // Reset at each sync start so the bar counts up from 0 toward max.
        progress = 0
        progressDialog?.progress = 0
    }

    /**
     * 同期完了
     */
    override fun onComplete() {
        if (progressDialog == null) {
            return
        }
        try {
            val itemRepository = AppContainer.getInstance().getItemRepository()
            val items = itemRepository.getItems()
            if (items != null) {
                // The max is re-read from the item list so the next phase counts items. The posted
                // texts are the full-recovery ones, whatever mode started the run.
                progressDialog?.max = items.size
                val h = HandlerFactory.createAsync(Looper.getMainLooper())
                h.post {
                    progressDialog?.setTitle(R.string.recovery_title)
                    progressDialog?.setMessage(getString(R.string.recovery_message))
                }
            } else {
                onError(ErrorCode.VE_01005)
            }
        } catch (error: ContentException) {
            onError(error.errorCode)
        }
    }

    /**
     * 同期準備完了
     */
    override fun onPrepare() {
        if (progressDialog == null) {
            return
        }
        progressDialog?.dismiss()

        // 完了表示
        val h = HandlerFactory.createAsync(Looper.getMainLooper())
        h.post {
            // progressed false means no item changed since the last reset: an error message is
            // shown and the progress ends, without telling the host that recovery finished.
            if (progressed == false) {
                Toast.makeText(activity, R.string.recovery_message_error, Toast.LENGTH_LONG).show()
                finishProgress()
                return@post
            }

            Toast.makeText(activity, R.string.recovery_message_progress, Toast.LENGTH_LONG).show()
            finishProgress()
            // The host activity must implement OnRecoveryFragmentListener or this cast throws
            // ClassCastException; it is reached only on the success path.
            val activity = this.activity as OnRecoveryFragmentListener
            activity.onRecoveryFinished()
        }
    }

    /**
     * 同期エラー
     */
    override fun onError(errorCode: ErrorInfo) {
        // There is no progressDialog check here, so an error always toasts and resets; the message
        // is read before posting.
        val message = errorCode.message
        val h = HandlerFactory.createAsync(Looper.getMainLooper())
        h.post {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            finishProgress()
        }
    }

    /**
     * 同期対象変更
     */
    override fun onItemChanged() {
        val pd = progressDialog
        if (pd != null) {
            if (progressed == false) {
                progressed = true
            }
            // Pre-increment: with max 5, five changes move the bar to 1, 2, 3, 4 and 5.
            pd.progress = ++progress
        }
    }

    /* RecoveryDialogFragment.onRecoveryDialogListener */

    /**
     * 復旧処理の各アクションの実行
     */
    override fun onRecoveryAction(titleResId: Int, messageResId: Int, mode: Int) {
        showProgressDialog(titleResId, messageResId, mode)
    }

    /**
     * 復旧処理のキャンセル処理
     */
    override fun onRecoveryCancel() {
        finishProgress()
    }

    /**
     * 復旧処理
     */
    fun handleAction(action: String?) {
        // Null is treated like the empty action, which is the attach-time check; any other unknown
        // string matches no branch and does nothing.
        val a = action ?: ""
        when (a) {
            "" -> {
                if (AppBootstrap.getInstance().getMode() == AppBootstrap.StartupMode.FIRST_ONLY &&
                    ContentDatabaseHolder.getInstance().getHelper().consumeCreatedFlag()) {
                    // context is non-null here only while attached. onAttach calls this after
                    // super. The dialog is offered only when the storage holds works to recover.
                    if (ContentStorage.countRecoverable(context!!.applicationContext) > 0) {
                        showRecoveryDialog()
                        return
                    }
                }
                finishProgress()
            }
            "recorvery" -> {
                // Explicit actions skip the startup checks. "recorvery" opens dialog id 2 (sync
                // mode 2) and "backup" opens id 3 (sync mode 3). Nothing is shown while the
                // fragment has no fragment manager.
                val fm = fragmentManager
                if (fm != null) {
                    val dialog = RecoveryDialogFragment.newInstance(2)
                    dialog.setTargetFragment(this, 0)
                    dialog.show(fm, "RecoveryDialogFragment")
                }
            }
            "backup" -> {
                val fm = fragmentManager
                if (fm != null) {
                    val dialog = RecoveryDialogFragment.newInstance(3)
                    dialog.setTargetFragment(this, 0)
                    dialog.show(fm, "RecoveryDialogFragment")
                }
            }
        }
    }

    /* Fragment */

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Every attach runs the startup check, so the recovery offer depends on the startup mode
        // and on consumeCreatedFlag each time.
        handleAction(null)
    }

    /**
     * Implemented by the host activity to learn that a recovery finished successfully.
     */
    interface OnRecoveryFragmentListener {
        fun onRecoveryFinished()
    }

    companion object {

        private var instance: DLSTRecoveryFragment? = null

        /**
         * Returns the stored instance if one is set, and otherwise a new fragment on each access.
         */
        val orCreate: DLSTRecoveryFragment
            get() = instance ?: DLSTRecoveryFragment()
    }
}
