/*
 * Builds one of four folder dialogs from its argument bundle: a name input for a new folder, the
 * same input prefilled for a rename, and two delete confirmations with identical texts. Every
 * button of every dialog is routed to handleButtonClick with the dialog id. That method acts only
 * on the positive button and reports to the host activity through OnFolderEditDialogListener. Both
 * input dialogs test for names made only of half-width or full-width spaces and report those
 * through onNameEntered instead of creating or renaming.
 */
package jp.co.zalsavel.viewer.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.ixtezo.dlsiteviewer.R

/**
 * フォルダー編集ダイアログ
 * 
 */
class FolderEditDialogFragment : DialogFragment() {

    /**
     * Must be implemented by the host activity, because handleButtonClick casts activity to it.
     * onNameEntered receives blank input, and the other methods receive accepted actions.
     */
    interface OnFolderEditDialogListener {
        fun onDeleteChecked()
        fun onCreateFolder(name: String?)
        fun onRename(name: String?)
        fun onDelete()
        fun onNameEntered(id: Int, name: String)
    }

    /* Fragment */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // With no arguments, id is null and the else branch builds the confirm dialog that ends in
        // onDeleteChecked.
        val id = arguments?.getInt(ARG_PARAM_ID)
        val folderName = arguments?.getString(ARG_PARAM_FOLDER) ?: ""
        val isRetry = arguments?.getBoolean(ARG_PARAM_RETRY) ?: false
        // Ids 1 to 3 map to create, rename and delete. Any other value, including the 0 that
        // getInt returns when the key is missing, builds the DLG_DELETE_CHECKED confirm dialog.
        when (id) {
            DLG_CREATE-> {
                return createInputDialog(DLG_CREATE, isRetry)
            }
            DLG_RENAME-> {
                return createRenameDialog(DLG_RENAME, folderName, isRetry)
            }
            DLG_DELETE-> {
                return createAlertDialog(DLG_DELETE)
            }
            else-> return createConfirmDialog(DLG_DELETE_CHECKED)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /* 表示制御 */

    /**
     * フォルダ作成
     * @param id 対象ID
     * @param isRetry 再チャレンジメッセージ表示
     * @return フォルダ作成ダイアログ
     */
    private fun createInputDialog(id: Int, isRetry: Boolean): Dialog {
        val view = View.inflate(context, R.layout.dialog_folder_create, null)

        // Both buttons share the same handler; handleButtonClick ignores everything except
        // BUTTON_POSITIVE, so Cancel only closes the dialog.
        val listener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val cancelListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val dialog = AlertDialog.Builder(context).run {
            setTitle(R.string.w_dialog_title_folder_create_input_name)
            setView(view)
            setPositiveButton(R.string.w_dialog_ok, listener)
            setNegativeButton(R.string.w_dialog_cancel, cancelListener)
            create()
        }
        val dl = DialogInterface.OnDismissListener { dialog: DialogInterface ->
            onInputDismissed(dialog)
        }

        // Dismissal of the create dialog goes to onInputDismissed, not to this fragment's
        // onDismiss as in the other three dialogs.
        dialog.setOnDismissListener(dl)

        val et = view.findViewById<View>(R.id.folder_name) as EditText
        // Whenever the name field gains or loses focus, the window's soft input mode is set to
        // always visible.
        val fv = View.OnFocusChangeListener { _, hasFocus ->
            onInputFocusChanged(dialog, hasFocus)
        }
        et.onFocusChangeListener = fv
        // Retry makes the folder_message view visible; otherwise the view keeps the visibility set
        // in the layout.
        if (isRetry == true) {
            val ib = view.findViewById<View>(R.id.folder_message) as TextView
            ib.visibility = View.VISIBLE
        }
        return dialog
    }

    /**
     * Empty, so closing the create dialog triggers nothing beyond the dismissal itself.
     */
    private fun onInputDismissed(dialogInterface: DialogInterface) {
    }

    private fun onInputFocusChanged(dialog: Dialog, hasFocus: Boolean) {
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * フォルダ改名
     * @param id 対象ID
     * @param folderName フォルダー名
     * @param isRetry 再チャレンジメッセージ表示
     * @return フォルダ名変更ダイアログ
     */
    private fun createRenameDialog(id: Int, folderName: String, isRetry: Boolean): Dialog {
        // Reuses the create layout, so the same folder_name field and folder_message view serve
        // both input dialogs.
        val view = View.inflate(context, R.layout.dialog_folder_create, null)
        val et = (view.findViewById<View>(R.id.folder_name) as EditText).apply {
            setText(folderName)
        }

        val listener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val cancelListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val dialog = AlertDialog.Builder(context).run {
            setTitle(R.string.w_dialog_title_folder_rename_input_name)
            setView(view)
            setPositiveButton(R.string.w_dialog_ok, listener)
            setNegativeButton(R.string.w_dialog_cancel, cancelListener)
            create()
        }
        // Passing the fragment as listener makes the DialogFragment's own onDismiss run when this
        // dialog closes.
        dialog.setOnDismissListener(this)

        val fv = View.OnFocusChangeListener { _, hasFocus ->
            onRenameFocusChanged(dialog, hasFocus)
        }
        et.onFocusChangeListener = fv
        if (isRetry == true) {
            val ib = view.findViewById<View>(R.id.folder_message) as TextView
            ib.visibility = View.VISIBLE
        }
        return dialog
    }

    private fun onRenameFocusChanged(dialog: Dialog, hasFocus: Boolean) {
        dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
    }

    /**
     * フォルダ削除
     * @param id 対象ID
     * @return フォルダ削除ダイアログ
     */
    private fun createConfirmDialog(id: Int): Dialog {
        // Same texts as createAlertDialog; only the id differs, and it makes OK call
        // onDeleteChecked instead of onDelete.
        val listener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val cancelListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val dialog = AlertDialog.Builder(context).run {
            setTitle(R.string.w_dialog_title_confirm)
            setMessage(R.string.w_dialog_confirm_message_delete)
            setPositiveButton(R.string.w_dialog_ok, listener)
            setNegativeButton(R.string.w_dialog_cancel, cancelListener)
            create()
        }

        dialog.setOnDismissListener(this)
        return dialog
    }

    /**
     * フォルダ削除実施確認
     * @param id 対象ID
     * @return フォルダ削除ダイアログ
     */
    private fun createAlertDialog(id: Int): Dialog {
        // Built like createConfirmDialog; with this id, OK calls onDelete.
        val listener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val cancelListener = DialogInterface.OnClickListener { dialogInterface: DialogInterface, index: Int ->
            handleButtonClick(id, dialogInterface, index)
        }
        val dialog = AlertDialog.Builder(context).run {
            setTitle(R.string.w_dialog_title_confirm)
            setMessage(R.string.w_dialog_confirm_message_delete)
            setPositiveButton(R.string.w_dialog_ok, listener)
            setNegativeButton(R.string.w_dialog_cancel, cancelListener)
            create()
        }

        dialog.setOnDismissListener(this)
        return dialog
    }

    /**
     * ボタン処理
     * @param id ダイアログID
     * @param dialogInterface ダイアログインターフェース
     * @param index ボタン番号
     */
    fun handleButtonClick(id: Int, dialogInterface: DialogInterface, index: Int) {
        // The cast runs on every click, Cancel included, so a host activity without the interface
        // fails here with ClassCastException.
        val act = activity as OnFolderEditDialogListener
        if (index == DialogInterface.BUTTON_POSITIVE) {
            // The clicked dialog is used to look up the EditText, so the text comes from the
            // dialog that is showing.
            val bt = dialogInterface as Dialog
            if (id == DLG_CREATE) {
                val folder = findEditText(bt)
                if (folder?.text?.replace("[ 　]".toRegex(), "")?.isEmpty() ?: true) {
                    act.onNameEntered(id, "")
                } else {
                    act.onCreateFolder(readInputText(bt))
                }
            } else if (id == DLG_RENAME) {
                // 空白チェック
                val folder = findEditText(bt)?.text?.replace("[ 　]".toRegex(), "")
                if (folder?.isEmpty() ?: true) {
                    // Unlike create, a blank rename passes the raw text: "  " gives
                    // onNameEntered(2, "  ").
                    act.onNameEntered(id, readInputText(bt) ?: "")
                } else {
                    act.onRename(readInputText(bt))
                }
            } else if (id == DLG_DELETE) {
                act.onDelete()
            } else if (id == DLG_DELETE_CHECKED) {
                act.onDeleteChecked()
            }
        }
    }

    /**
     * ラベル取得
     * @param dialog ダイアログ
     * @return 現在表示されているテキスト
     */
    private fun readInputText(dialog: Dialog): String? {
        // Returns the text untrimmed, or null when the field or its text is null.
        return findEditText(dialog)?.text?.toString()
    }

    /**
     * テキスト選択
     * @param dialog ダイアログ
     * @return 入力項目
     */
    private fun findEditText(dialog: Dialog): EditText? {
        // Searches the dialog's own view tree, where the inflated create or rename layout lives.
        return dialog.findViewById<View>(R.id.folder_name) as EditText
    }

    companion object {

        /**
         * Bundle keys written by newInstance and read back in onCreateDialog.
         */
        private val ARG_PARAM_ID = "id"
        private val ARG_PARAM_FOLDER = "folder"
        private val ARG_PARAM_RETRY = "retry"

        /**
         * These ids are private, so callers pass the raw numbers 1 to 4.
         */
        private val DLG_CREATE = 1
        private val DLG_RENAME = 2
        private val DLG_DELETE = 3
        private val DLG_DELETE_CHECKED = 4

        /**
         * Defaults to an empty name and no retry message.
         */
        fun newInstance(id: Int): FolderEditDialogFragment {
            return newInstance(id, "", false)
        }

        /**
         * 新しくフォルダー名変更を表示するフラグメントを作成します。
         *
         * @param id ダイアログID
         * @param name フォルダ名
         */
        fun newInstanceWithName(id: Int, name: String): FolderEditDialogFragment {
            return newInstance(id, name, false)
        }

        /**
         * Same as newInstance(id), but can switch on the retry message for the create or rename
         * dialog.
         */
        fun newInstanceRetry(id: Int, retry: Boolean) : FolderEditDialogFragment {
            return newInstance(id, "", retry)
        }

        /**
         * Every factory path ends here, so each instance carries id, folder and retry in its
         * arguments, which the fragment framework keeps across re-creation.
         */
        fun newInstance(id: Int, name: String, retry: Boolean): FolderEditDialogFragment {
            val dialogFragment = FolderEditDialogFragment()
            val args = Bundle()
            args.putInt(ARG_PARAM_ID, id)
            args.putString(ARG_PARAM_FOLDER, name)
            args.putBoolean(ARG_PARAM_RETRY, retry)
            dialogFragment.arguments = args
            return dialogFragment
        }
    }
}
