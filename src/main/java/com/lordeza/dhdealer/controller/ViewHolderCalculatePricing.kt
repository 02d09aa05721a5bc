/*
 * Looks up, once at construction, the title, unit and unit-count labels and the editable total and
 * price fields of the given pricing view.
 */
package com.lordeza.dhdealer.controller

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lordeza.dhdealer.R

class ViewHolderCalculatePricing(view: View) {
    var title: TextView = view.findViewById(R.id.title)
    var unit: TextView = view.findViewById(R.id.text_view_unit)
    var numberOfUnit: TextView = view.findViewById(R.id.text_view_number_of_unit)
    var total: EditText = view.findViewById(R.id.edit_text_total)
    var price: EditText = view.findViewById(R.id.edit_text_price)
}
