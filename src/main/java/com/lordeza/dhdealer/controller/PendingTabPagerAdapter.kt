/*
 * Supplies the pending tabs' fragments: position 1 gets a new PendingPreviousFragment, every other
 * position a new PendingAllFragment, and the page count is the tabCount passed in.
 */
package com.lordeza.dhdealer.controller

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class PendingTabPagerAdapter(fm: FragmentManager, private var tabCount: Int) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        // Return a NEW fragment instance in getItem()
        return when (position) {
            0 -> PendingAllFragment()
            1 -> PendingPreviousFragment()
            else -> PendingAllFragment()
        }

    }

    override fun getCount(): Int {
        return tabCount
    }

}
