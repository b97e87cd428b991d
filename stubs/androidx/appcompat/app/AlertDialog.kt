/*
 * Stand-in for AndroidX AppCompat's AlertDialog, which no registry reachable here serves. It holds
 * only the members ShowMsgManager calls and hands them on to the platform's android.app.AlertDialog,
 * so the dialog, its title, message, buttons and their listeners are the platform's own.
 */
package androidx.appcompat.app

import android.content.Context
import android.content.DialogInterface

class AlertDialog private constructor(context: Context) : android.app.AlertDialog(context) {

    class Builder(context: Context) {

        private val dialog = AlertDialog(context)

        fun setTitle(title: CharSequence?) = apply { dialog.setTitle(title) }

        fun setMessage(message: CharSequence?) = apply { dialog.setMessage(message) }

        fun setPositiveButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
                apply { dialog.setButton(BUTTON_POSITIVE, text, listener) }

        fun setNegativeButton(text: CharSequence?, listener: DialogInterface.OnClickListener?) =
                apply { dialog.setButton(BUTTON_NEGATIVE, text, listener) }

        fun create(): AlertDialog = dialog
    }
}
