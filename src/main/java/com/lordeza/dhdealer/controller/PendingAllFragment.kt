package com.lordeza.dhdealer.controller

import android.os.Bundle

import androidx.fragment.app.Fragment

/**
 * Bundle keys read in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PendingAllFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
open class PendingAllFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // newInstance sets no arguments, so for those instances param1 and param2 stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    companion object {
        /**
         * Factory method for this fragment; the parameters are not applied.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PendingAllFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                PendingAllFragment()
    }
}
