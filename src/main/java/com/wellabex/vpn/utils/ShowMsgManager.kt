package com.wellabex.vpn.utils

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The injected context is not used by the helpers below; each one takes its own context argument.
 */
@Singleton
class ShowMsgManager @Inject constructor(private val context: Context) {

    companion object {

        /**
         * Builds the dialog, shows it and returns it. The title and
         * negative button are added only when non-null and non-empty. A button with no callback
         * still closes the dialog.
         */
        internal fun showAlertDialog(context: Context, title: String? = null, msg: String, positiveBtnTitle: String,
                                            positiveBtnCallback: Runnable? = null, negativeBtnTitle: String? = null,
                                            negativeBtnCallback: Runnable? = null): AlertDialog {

            val alertDialogBuilder = AlertDialog.Builder(context)
            alertDialogBuilder.setMessage(msg)
            alertDialogBuilder.setPositiveButton(positiveBtnTitle,
                    DialogInterface.OnClickListener { dialogInterface, _ ->
                        positiveBtnCallback?.run()
                    })

            if (!TextUtils.isEmpty(title)) {
                alertDialogBuilder.setTitle(title)
            }

            if (!TextUtils.isEmpty(negativeBtnTitle)) {
                alertDialogBuilder.setNegativeButton(negativeBtnTitle,
                        DialogInterface.OnClickListener { dialogInterface, _ ->
                            negativeBtnCallback?.run()
                        })
            }

            val alertDialog = alertDialogBuilder.create()
            alertDialog.show()
            return alertDialog
        }


        /**
         * Returned without being shown, so the caller decides when to call show().
         */
        internal fun getLongToast(context: Context, msg: String): Toast {
            return Toast.makeText(context, msg, Toast.LENGTH_LONG)
        }

        internal fun getShortToast(context: Context, msg: String): Toast {
            return Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        }

        internal fun showLongToast(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }

        internal fun showShortToast(context: Context, msg: String) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }
}
