/*
 * Supplies the one-row list PageDetails shows while loading. getCount is always 1 and getItem
 * returns no data. getView inflates booking_details_loading only when the list passes no
 * convertView back to reuse.
 */
package com.lordeza.dhdealer.controller

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.lordeza.dhdealer.R

/**
 * The single loading row PageDetails shows until the booking has been fetched.
 */
class AdapterBookingDetailsLoading(private val context: Context) : BaseAdapter() {

    override fun getCount(): Int = 1

    override fun getItem(position: Int): Any? = null

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        convertView ?: LayoutInflater.from(context).inflate(R.layout.booking_details_loading, parent, false)
}
