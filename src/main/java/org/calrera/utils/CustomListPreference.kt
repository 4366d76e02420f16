/*
 * A list preference whose click opens a themed single-choice dialog from DialogBuilder, with the
 * stored value preselected and a tapped entry saved only if the change listener accepts it.
 */
package org.calrera.utils

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference
import dialog.DialogBuilder
import org.calrera.london.tfl.bustimes.journeyplanner.R

class CustomListPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ListPreference(context, attrs) {
    // Shows the choices in a themed single-choice dialog instead of the default one.
    override fun onClick() {
        val dialog = DialogBuilder(context, R.style.ThemeOverlay_App_MaterialAlertDialog)
        dialog.setTitle(dialogTitle)
        dialog.prepare()
        // findIndexOfValue gives -1 when the value is null or not among entryValues, so no item
        // starts checked.
        val selectedIndex: Int = findIndexOfValue(value)
        dialog.setSingleChoiceItems(
            entries,
            selectedIndex
        ) { dialogInterface, which ->
            val newValue = entryValues[which].toString()
            // On rejection the value stays unchanged, but the dialog still closes.
            if (callChangeListener(newValue)) {
                value = newValue
            }
            dialogInterface.dismiss()
        }
        dialog.setNegativeButton(android.R.string.cancel) { dialogInterface, _ ->
            dialogInterface.dismiss()
        }
        dialog.create().show()
    }
}
