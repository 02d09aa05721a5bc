/*
 * Holds a title label and an editable info field, each found once in the given view at
 * construction.
 */
package com.lordeza.dhdealer.controller

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lordeza.dhdealer.R

class ViewHolderCustomerInfo(view: View) {
    var title: TextView = view.findViewById(R.id.title)
    var info: EditText = view.findViewById(R.id.edit_text_info)
}
