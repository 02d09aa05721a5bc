/*
 * Holds a full-size image Uri and a thumbnail Uri. They come either from JSON, where the thumbnail
 * URL sits in a nested thumb object, or directly from two strings.
 */
package com.lordeza.dhdealer.model

import android.net.Uri

import com.lordeza.dhdealer.extension.convertToUri

import org.json.JSONObject

class Avatar {
    /* Parameters */
    var url: Uri
    var thumb: Uri

    constructor(data: JSONObject) {
        val urlString = data.getString(URL)
        // thumb must be an object with its own url key, or getJSONObject throws.
        val thumbString = (data.getJSONObject(THUMB)).getString(URL)

        this.url = urlString.convertToUri()
        this.thumb = thumbString.convertToUri()
    }

    constructor(_url: String, _thumb: String) {
        this.url = _url.convertToUri()
        this.thumb = _thumb.convertToUri()
    }

    /* Parameters Final */
    private companion object {
        const val URL       = "url"
        const val THUMB     = "thumb"
    }
}
