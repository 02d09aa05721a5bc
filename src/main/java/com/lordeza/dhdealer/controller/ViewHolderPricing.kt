/*
 * Holds a title label, a coupon code label and an editable price field, each found once in the
 * given view at construction.
 */
package com.lordeza.dhdealer.controller

import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.lordeza.dhdealer.R

class ViewHolderPricing(view: View) {
    var title: TextView = view.findViewById(R.id.title)
    var couponCode: TextView = view.findViewById(R.id.text_view_coupon_code)
    var pricing: EditText = view.findViewById(R.id.edit_text_price)
}
