/*
 * Holds a title label and an editable remark field found once in the given view; the remark uses
 * the edit_text_info id.
 */
package com.lordeza.dhdealer.controller

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lordeza.dhdealer.R

class ViewHolderRemark(view: View) {
    var title: TextView = view.findViewById(R.id.title)
    var remark: EditText = view.findViewById(R.id.edit_text_info)

}
