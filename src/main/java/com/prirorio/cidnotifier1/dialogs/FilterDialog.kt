/*
 * An AlertDialog for editing a keyword and an optional from/to date range, delivering the result
 * as a Filter only when OK is pressed. The range lives in the mutable from and to fields, which
 * the picker listeners, clear buttons and OK handler read or write; the two text views only mirror
 * them. Each date picker opens on the current bound or one derived from the other bound. Each
 * picker is clamped so from stays at least a day before to. An initial filter, if given, seeds
 * both the fields and the visible texts.
 */
package com.prirorio.cidnotifier1.dialogs

import android.app.DatePickerDialog
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.prirorio.base.datatypes.MNMDate
import com.prirorio.cidnotifier1.Constants
import com.prirorio.cidnotifier1.R

import java.util.Calendar

class FilterDialog(context: Context, initialFilter: FilterDialog.Filter?,
                   callback: (Filter) -> Unit) : AlertDialog(context) {

    /**
     * A null from or to means that side of the range is unset.
     */
    data class Filter(val keyword: String, val from: MNMDate?, val to: MNMDate?)

    /**
     * Working state while the dialog is open; a null value pairs with its text showing the plain
     * from or to string.
     */
    private var from: MNMDate? = null
    private var to: MNMDate? = null

    init {
        val view = View.inflate(context, R.layout.dialog_filter, null)

        val keywordEditText: EditText = view.findViewById(R.id.title)
        val fromText: TextView = view.findViewById(R.id.from_text)
        val fromClearButton: Button = view.findViewById(R.id.from_clear_button)
        val toText: TextView = view.findViewById(R.id.to_text)
        val toClearButton: Button = view.findViewById(R.id.to_clear_button)
        val okButton: Button = view.findViewById(R.id.ok_button)
        val cancelButton: Button = view.findViewById(R.id.cancel_button)

        // With no initial filter both fields stay null and the views keep their layout contents.
        if (initialFilter != null) {
            keywordEditText.setText(initialFilter.keyword)
            fromText.text = if (initialFilter.from == null) context.getString(R.string.from)
                            else Constants.DATE_FORMATTER.format(initialFilter.from.local)
            toText.text = if (initialFilter.to == null) context.getString(R.string.to)
                            else Constants.DATE_FORMATTER.format(initialFilter.to.local)
            from = initialFilter.from
            to = initialFilter.to
        }

        // The picker's month is zero-based, which matches what Calendar.set expects. Hour, minute
        // and second are zeroed, so picking 3 March yields 3 March 00:00:00 local time before
        // conversion with fromLocal.
        val fromPickerListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance().apply {
                set(year, month, dayOfMonth, 0, 0, 0)
            }

            fromText.text = if (calendar.time == null) context.getString(R.string.from)
                            else Constants.DATE_FORMATTER.format(calendar.time)

            if (calendar.time != null) {
                from = MNMDate.fromLocal(calendar.time)
            }
        }

        // Same steps as the start listener, writing the end bound instead.
        val toPickerListener = DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val calendar = Calendar.getInstance().apply {
                set(year, month, dayOfMonth, 0, 0, 0)
            }

            toText.text = if (calendar.time == null) context.getString(R.string.to)
                          else Constants.DATE_FORMATTER.format(calendar.time)

            if (calendar.time != null) {
                to = MNMDate.fromLocal(calendar.time)
            }
        }

        // Clearing a bound also lifts the limit on the other bound's picker, since those limits
        // are computed each time a picker opens.
        fromClearButton.setOnClickListener {
            from = null
            fromText.text = context.getString(R.string.from)
        }

        toClearButton.setOnClickListener {
            to = null
            toText.text = context.getString(R.string.to)
        }

        fromText.setOnClickListener {
            // The start picker opens on the current from, else the day before to, else today; e.g.
            // with only to set to 10 May it opens on 9 May.
            val calendar = if (from != null) Calendar.getInstance().apply {
                            time = from!!.local
                        }
                        else if (to == null) {
                            Calendar.getInstance()
                        }
                        else {
                            Calendar.getInstance().apply {
                                time = to!!.local
                                add(Calendar.DATE, -1)
                            }
                        }

            val picker = DatePickerDialog(
                    context,
                    fromPickerListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE)
            )

            // The start date must stay at least one day before the end date
            if (to != null) {
                // maxDate takes epoch milliseconds, hence time.time; e.g. to on 10 May makes 9 May
                // the latest selectable start.
                picker.datePicker.maxDate = Calendar.getInstance().apply {
                    time = to!!.local
                    add(Calendar.DATE, -1)
                }.time.time
            }

            picker.show()
        }

        toText.setOnClickListener {
            // The end picker opens on the current to, else the day after from, else today.
            val calendar = if (to != null) Calendar.getInstance().apply {
                            time = to!!.local
                        }
                        else if (from == null) {
                            Calendar.getInstance()
                        }
                        else {
                            Calendar.getInstance().apply {
                                time = from!!.local
                                add(Calendar.DATE, 1)
                            }
                        }

            val picker = DatePickerDialog(
                    context,
                    toPickerListener,
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DATE)
            )

            // The end date must stay at least one day after the start date
            if (from != null) {
                // e.g. from on 9 May makes 10 May the earliest selectable end date.
                picker.datePicker.minDate = Calendar.getInstance().apply {
                    time = from!!.local
                    add(Calendar.DATE, 1)
                }.time.time
            }

            picker.show()
        }

        // The keyword is trimmed and lowercased before it goes into the filter; e.g. "  Meeting "
        // becomes "meeting".
        okButton.setOnClickListener {
            dismiss()
            callback(Filter(
                    keyword = keywordEditText.text.toString().trim().toLowerCase(),
                    from = from,
                    to = to
            ))
        }

        // Cancel drops any edits without calling the callback.
        cancelButton.setOnClickListener {
            dismiss()
        }

        // The inflated layout becomes the dialog's content; AlertDialog needs it set before the
        // dialog is shown.
        setView(view)
    }
}
