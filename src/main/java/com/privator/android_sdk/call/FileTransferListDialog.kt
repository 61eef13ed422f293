/*
 * Builds an AlertDialog around a scrolling vertical list with one row per entry of the view
 * model's uploads map. show redraws the rows before opening the dialog, and refresh can be called
 * again while it is open. Each row's button runs an action chosen by the item's state, with a
 * matching icon and description.
 */
package com.privator.android_sdk.call

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AlertDialog
import app.R
import app.call.viewmodel.FileTransferViewModel
import ui.TransferItem
import viewbinding.FileTransferItemBinding

/**
 * The call's transfer list: a dialog with one [FileTransferItemBinding] row per item of the
 * [FileTransferViewModel] (name, sender, state and progress) and its action: save an offered
 * download, cancel a running transfer, retry a failed or cancelled one.
 */
internal class FileTransferListDialog(private val activity: PrivatorCallActivity, private val viewModel: FileTransferViewModel) {

    val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    val dialog: AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.file_transfers_title)
        .setView(ScrollView(activity).apply { addView(rows) })
        .create()

    fun show() {
        refresh()
        dialog.show()
    }

    /** Draws the rows again from the view model's items, oldest first. */
    fun refresh() {
        // Every row is cleared first, so each call rebuilds the whole list without duplicating
        // rows; an empty map leaves the list blank.
        rows.removeAllViews()
        viewModel.uploads.values.sortedBy { it.timestamp }.forEach { item ->
            val row = FileTransferItemBinding.bind(LayoutInflater.from(activity).inflate(R.layout.file_transfer_item, rows, false))
            // lastPathSegment is null for a uri without a path, which leaves this text empty.
            row.firstText.text = item.transferUri.lastPathSegment
            row.secondText.text = item.user
            row.thirdText.text = item.state.name
            row.progressIndicator.progress = item.progress
            row.fourthText.text = "${item.progress}%"
            row.transferTypeIcon.setImageResource(
                if (item.type == TransferItem.Type.Upload) android.R.drawable.stat_sys_upload else android.R.drawable.stat_sys_download
            )
            // Null only for Success, which has no action; for example, a Failed item gets a retry
            // and an InProgress one gets a cancel.
            val action: (() -> Unit)? = when (item.state) {
                TransferItem.State.Pending -> { -> viewModel.enqueueUpload(activity.applicationContext, item.id, item.transferUri, item.user) }
                TransferItem.State.Idle, TransferItem.State.InProgress -> { -> viewModel.cancelUpload(item.id) }
                TransferItem.State.Failed, TransferItem.State.Cancelled -> { -> viewModel.retryUpload(item.id) }
                TransferItem.State.Success -> null
            }
            // The button is hidden only for Success, so the else branches below matter only for
            // Idle and InProgress.
            row.actionButton.visibility = if (action == null) View.GONE else View.VISIBLE
            row.actionButton.contentDescription = when (item.state) {
                TransferItem.State.Pending -> activity.getString(R.string.file_transfer_save)
                TransferItem.State.Failed, TransferItem.State.Cancelled -> activity.getString(R.string.file_transfer_retry)
                else -> activity.getString(R.string.file_transfer_cancel)
            }
            row.actionButton.setImageResource(
                when (item.state) {
                    TransferItem.State.Pending -> android.R.drawable.ic_menu_save
                    TransferItem.State.Failed, TransferItem.State.Cancelled -> android.R.drawable.ic_menu_rotate
                    else -> android.R.drawable.ic_menu_close_clear_cancel
                }
            )
            // The action is captured per row, so a click acts on the item as it was when the rows
            // were last drawn.
            row.actionButton.setOnClickListener { action?.invoke() }
            rows.addView(row.root)
        }
    }
}
