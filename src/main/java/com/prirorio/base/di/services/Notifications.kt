/*
 * Builds, shows and returns Android dialogs (alerts, bulleted lists, yes/no questions, a loading
 * spinner, single-choice and plain item lists, one- or many-field text prompts) and long
 * snackbars. Each overload that takes Int resource ids turns them into text with context.getString
 * and hands off to its String twin, which does the work. Every dialog method calls show() before
 * returning, so callers get a live dialog they can dismiss or keep. Layout tweaks that read a
 * view's layoutParams run after the view has been added to a parent, because only then do those
 * params exist.
 */
package com.prirorio.base.di.services

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.prirorio.base.di.Service
import com.prirorio.base.utils.MiscUtils

/**
 * Registered under the type "notifications" unless another type is passed. It holds no state
 * between calls, so each call builds a fresh dialog or snackbar.
 */
class Notifications(override val type: String = "notifications"): Service() {

    fun showAlertDialog(context: Context, title: Int, message: Int, buttonLabel: Int): AlertDialog {
        return showAlertDialog(context,
                context.getString(title),
                context.getString(message),
                context.getString(buttonLabel)
        )
    }

    fun showAlertDialog(context: Context, title: String, message: String, buttonLabel: String): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)
        builder.setMessage(message)
        val dialog = builder.create()
        // The single positive button only dismisses the dialog and reports nothing back to the
        // caller.
        dialog.setButton(
            DialogInterface.BUTTON_POSITIVE,
            buttonLabel,
            object: DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            })
        dialog.show()
        return dialog
    }

    /** show alert dialog that displays a list of items into a single box. */
    fun showListAlertDialog(context: Context, title: String, items: ArrayList<String>, buttonLabel: String): AlertDialog {
        // With one item the text is shown bare. With more, each item gets a bullet and a newline:
        // ["a","b"] gives "• a\n• b\n", trailing newline included. An empty list gives an empty
        // message.
        var message = ""
        if (items.size == 1) {
            message = items[0]
        } else {
            for (i in items.indices) {
                message += "• ${items[i]}\n"
            }
        }

        return showAlertDialog(context, title, message, buttonLabel)
    }

    fun showYesNoDialog(context: Context, title: Int, message: Int, yes: Int, no: Int,
                        positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener): AlertDialog {
        return showYesNoDialog(context,
                context.getString(title),
                context.getString(message),
                context.getString(yes),
                context.getString(no),
                positiveListener, negativeListener)
    }

    fun showYesNoDialog(context: Context, title: String, message: String, yes: String, no: String,
                        positiveListener: DialogInterface.OnClickListener, negativeListener: DialogInterface.OnClickListener): AlertDialog {

        // One-element holder shared by the button and dismiss listeners; either button sets it.
        val buttonClicked = booleanArrayOf(false)

        val dialog = AlertDialog.Builder(context).create()
        dialog.setMessage(message)
        // An empty title leaves the dialog with no title bar text.
        if (title.isNotEmpty()) dialog.setTitle(title)

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, yes,
                { _dialog, which ->
                    positiveListener.onClick(_dialog, which)
                    // The flag must be set before the dialog's own dismissal after the click runs
                    // the dismiss listener. Otherwise negativeListener would also fire after a
                    // "yes".
                    buttonClicked[0] = true
                }
        )
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, no,
                { _dialog, which ->
                    buttonClicked[0] = true
                    negativeListener.onClick(_dialog, which)
                }
        )

        // Closing without a button (back or outside tap) still reports a "no" to negativeListener,
        // with which = BUTTON_NEGATIVE. So every close gives the caller exactly one callback.
        dialog.setOnDismissListener({ _dialog ->
            if (!buttonClicked[0]) negativeListener.onClick(_dialog, DialogInterface.BUTTON_NEGATIVE)
        })

        dialog.show()
        return dialog
    }

    fun showLoadingDialog(context: Context, message: Int): AlertDialog {
        return showLoadingDialog(context, context.getString(message))
    }

    fun showLoadingDialog(context: Context, message: String): AlertDialog {
        // Builds a horizontal row with a spinner followed by the message text, padded by
        // MiscUtils.convertDP2Pixel(20) on every side.
        val dialog_builder = AlertDialog.Builder(context)

        val layout: LinearLayout = LinearLayout(context)

        val padding = MiscUtils.convertDP2Pixel(20)
        layout.setPadding(padding, padding, padding, padding)
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.orientation = LinearLayout.HORIZONTAL
        val progress_bar = ProgressBar(context)
        val text_message = TextView(context)
        layout.addView(progress_bar)
        layout.addView(text_message)
        text_message.text = message
        dialog_builder.setView(layout)
        // Back and outside taps can't close this dialog, so the caller must dismiss the returned
        // dialog itself.
        dialog_builder.setCancelable(false)

        val dialog = dialog_builder.create()
        dialog.show()

        // The layout only gets FrameLayout params once show() has put it inside the dialog's
        // container. Read before show(), layoutParams would be null. Stretching it to MATCH_PARENT
        // fills the container.
        val param_layout: FrameLayout.LayoutParams =
                layout.layoutParams as FrameLayout.LayoutParams
        param_layout.height = FrameLayout.LayoutParams.MATCH_PARENT
        param_layout.width = FrameLayout.LayoutParams.MATCH_PARENT

        val size = MiscUtils.convertDP2Pixel(50)

        // The children's LinearLayout params were made by addView, so the spinner can be fixed to
        // a square of convertDP2Pixel(50) on each side.
        val param_progress_bar: LinearLayout.LayoutParams =
                progress_bar.layoutParams as LinearLayout.LayoutParams
        param_progress_bar.height = size
        param_progress_bar.width = size

        val param_message: LinearLayout.LayoutParams =
                text_message.layoutParams as LinearLayout.LayoutParams
        val margin_left = MiscUtils.convertDP2Pixel(15)

        // setMargins only sets the left side. On API 17 and up, marginStart is set too, so
        // right-to-left layouts keep the gap between spinner and text.
        param_message.setMargins(margin_left, 0, 0, 0)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            param_message.marginStart = margin_left
        }

        return dialog
    }

    fun showListWithRadioButton(
            context: Context,
            title: String,
            items: Array<String>,
            selected: Int, listener: DialogInterface.OnClickListener): AlertDialog {
        val builder = AlertDialog.Builder(context)

        // selected is the index that starts out checked; -1 checks none. Tapping a row calls
        // listener with that row's index, and the dialog stays open. It has no buttons, so the
        // listener or a back/outside tap has to close it.
        builder.setSingleChoiceItems(items, selected, listener)

        val dialog = builder.create()
        dialog.setTitle(title)
        dialog.show()

        return dialog
    }

    fun showListDialog(context: Context,
                       title: String,
                       items: Array<String>, listener: DialogInterface.OnClickListener): AlertDialog {
        val builder = AlertDialog.Builder(context)
        // Rows use the platform's select_dialog_item layout. A tap passes the row index to
        // listener and closes the dialog.
        builder.setAdapter(ArrayAdapter(context,
                android.R.layout.select_dialog_item,
                items), listener)
        if (title.isNotEmpty()) builder.setTitle(title)
        val dialog = builder.create()

        dialog.show()
        return dialog
    }

    /*****************************************************/
    /** <<<<<<<<<<<<<<<<<< SNACK BAR >>>>>>>>>>>>>>>>>> **/
    fun showSnackBar(activity: Activity, message: Int) {
        showSnackBar(activity, activity.getString(message))
    }

    fun showSnackBar(activity: Activity, message: String?) {
        // A null message is ignored and no snackbar appears.
        if (message == null) return
        val view_group = activity.findViewById<View>(android.R.id.content) as ViewGroup
        // Anchors to the first child of the activity's content frame, so the activity must already
        // have a content view whose root is a ViewGroup, or the cast fails.
        Snackbar.make(view_group.getChildAt(0) as ViewGroup, message, Snackbar.LENGTH_LONG).show()
    }

    fun showSnackBar(v: View, message: Int) {
        showSnackBar(v, v.context.getString(message))
    }

    fun showSnackBar(v: View, message: String) {
        Snackbar.make(v, message, Snackbar.LENGTH_LONG).show()
    }

    /** <<<<<<<<<<<<<<<<<< END SNACK BAR >>>>>>>>>>>>>>>>>> **/
    /*******************************************************/

    fun showPromptMulti(context: Context, title: Int, hints: IntArray, messages: IntArray, defaults: Array<String>, submit: Int,
                        callback: ((Array<String>) -> Unit)): AlertDialog {

        // Each hint and message id is resolved in order, so position i keeps its pairing across
        // the arrays.
        return showPromptMulti(context, context.getString(title), hints.map { context.getString(it) }.toTypedArray(), messages.map { context.getString(it) }.toTypedArray(), defaults, context.getString(submit), callback)
    }

    fun showPromptMulti(context: Context, title: String, hints: Array<String>, messages: Array<String>, defaults: Array<String>, submit: String,
                        callback: ((Array<String>) -> Unit)): AlertDialog {

        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)

        val layout = LinearLayout(context)
        val p = MiscUtils.convertDP2Pixel(16)
        layout.setPadding(p, p, p, p)
        layout.orientation = LinearLayout.VERTICAL

        // One EditText per hint. hints sets the field count, so messages and defaults need at
        // least as many entries, or indexing them fails.
        var inputs = hints.map { EditText(context) }

        for (i in hints.indices) {
            val hint = hints[i]
            val message = messages[i]
            val input = inputs[i]

            // An empty message adds no label above that field.
            if (message.isNotEmpty()) {
                val view = TextView(context)
                view.text = message
                layout.addView(view)
            }

            // The multi-line flag lets the entered text run over several lines.
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            input.hint = hint
            input.setText(defaults[i])
            layout.addView(input)
            // Adds a gap of p below every field except the last. With three hints, fields 0 and 1
            // get the bottom margin and field 2 does not.
            if (i != hints.size - 1) {
                val params = input.layoutParams as LinearLayout.LayoutParams
                params.setMargins(0, 0, 0, p)
            }
        }

        builder.setView(layout)
        // On submit, the callback gets the fields' current texts in hint order. There is no cancel
        // button, and closing the dialog any other way calls nothing.
        builder.setPositiveButton(submit, {
            _: DialogInterface?, _: Int ->
            val texts = hints.indices.map { inputs[it].text.toString() }.toTypedArray()
            callback(texts)
        })

        val dialog = builder.create()
        dialog.show()
        return dialog
    }

    // typical prompt; a message of -1 means no message
    fun showPrompt(context: Context, title: Int, hint: Int, message: Int, submit: Int,
                   callback: ((String) -> Unit)): AlertDialog {

        // -1 is the sentinel for "no message"; any other value is resolved as a string id.
        val messageText = if (message == -1) null else context.getString(message)

        return showPrompt(context, context.getString(title), context.getString(hint), messageText, context.getString(submit), callback)
    }

    fun showPrompt(context: Context, title: String, hint: String, message: String?, submit: String,
                   callback: ((String) -> Unit)): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.setTitle(title)

        val layout = LinearLayout(context)
        val p = MiscUtils.convertDP2Pixel(16)
        layout.setPadding(p, p, p, p)
        layout.orientation = LinearLayout.VERTICAL

        var text_view: TextView? = null
        // A null or empty message leaves out the label, so only the input is shown.
        if (message != null && message.isNotEmpty()) {
            text_view = TextView(context)
            text_view.text = message
            layout.addView(text_view)
        }

        val input = EditText(context)
        input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        input.hint = hint
        layout.addView(input)

        builder.setView(layout)
        builder.setPositiveButton(submit, {
            _: DialogInterface?, _: Int ->
            val text = input.text.toString()
            callback(text)
        })

        val alertDialog = builder.create()
        alertDialog.show()

        // A label, if there is one, gets a gap of p above and below it, separating it from the
        // title area and the input.
        text_view?.let {
            val param_message = it.layoutParams as LinearLayout.LayoutParams
            param_message.setMargins(0, p, 0, p)
        }

        return alertDialog
    }
}
