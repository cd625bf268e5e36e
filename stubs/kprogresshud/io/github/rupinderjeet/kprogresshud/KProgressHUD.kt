/*
 * Stand-in for the KProgressHUD library (io.github.rupinderjeet.kprogresshud), which no registry
 * here serves: only the members the app calls, showing a plain dialog with an indeterminate
 * progress bar.
 */
package io.github.rupinderjeet.kprogresshud

import android.app.Dialog
import android.content.Context
import android.widget.ProgressBar

class KProgressHUD private constructor(context: Context) {

    enum class Style {
        SPIN_INDETERMINATE
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }

    private val dialog = Dialog(context)
    private val progressBar = ProgressBar(context)

    /** SPIN_INDETERMINATE, the only style, is a spinning indeterminate progress bar. */
    fun setStyle(style: Style): KProgressHUD {
        // The style argument is ignored; KProgressHUD itself also offers determinate pie, annular
        // and bar styles.
        progressBar.isIndeterminate = true
        return this
    }

    fun setCancellable(cancellable: Boolean): KProgressHUD {
        dialog.setCancelable(cancellable)
        return this
    }

    fun show(): KProgressHUD {
        dialog.setContentView(progressBar)
        dialog.show()
        return this
    }

    fun dismiss() {
        dialog.dismiss()
    }
}
