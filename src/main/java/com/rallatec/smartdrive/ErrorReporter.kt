package com.rallatec.smartdrive

import android.support.design.widget.Snackbar
import android.view.View

import timber.log.Timber

class ErrorReporter {

    companion object {
        fun reportError(view: View, err: String) {
            Snackbar.make(view, err, Snackbar.LENGTH_LONG)
                .setAction("!", null)
                .show()
        }

        /**
         * With a null throwable nothing is logged, and the snackbar (when a view exists) shows
         * "Unknown error".
         */
        fun reportError(view: View?, e: Throwable?) {
            // We need a view to show our error. If there isn't one, the error is only logged.

            val err = e?.message ?: e?.toString() ?: "Unknown error"

            if (e != null) {
                Timber.e(e, "ErrorReporter caught an error")
            }

            // Now show the error
            view?.let { reportError(it, err) }
        }
    }

}
