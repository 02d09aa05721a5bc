/*
 * Turns a car photo JSON object into Uris for the original image and its thumb and medium sizes,
 * plus the owning car id and a kind mapped through HelperPhotoCarKind.
 */
package com.lordeza.dhdealer.model

import android.net.Uri
import com.lordeza.dhdealer.enums.HelperPhotoCarKind
import com.lordeza.dhdealer.enums.PhotoCarKind
import com.lordeza.dhdealer.extension.convertToUri
import org.json.JSONObject

class PhotoCar {
    var id: Int
    var carID: Int
    var url: Uri
    var thumb: Uri
    var medium: Uri
    var kind: PhotoCarKind

    constructor(data: JSONObject) {
        val _id = data.getInt(ID)
        val _car_id = data.getInt(CAR_ID)
        // The image links sit inside attachment: the original at attachment.url, the smaller sizes
        // at attachment.thumb.url and attachment.medium.url; any missing level throws
        // JSONException.
        val _attachment = data.getJSONObject(ATTACHMENT)
        val _url = _attachment.getString(URL)
        var _thumb = _attachment.getJSONObject(THUMB).getString(URL)
        var _medium = _attachment.getJSONObject(MEDIUM).getString(URL)
        val _kind = data.getString(KIND)

        id = _id
        carID = _car_id
        url = _url.convertToUri()
        thumb = _thumb.convertToUri()
        medium = _medium.convertToUri()
        kind = HelperPhotoCarKind().init(_kind)
    }

    private companion object {
        const val ID = "id"
        const val CAR_ID = "car_id"
        const val ATTACHMENT = "attachment"
        const val URL = "url"
        const val THUMB = "thumb"
        const val MEDIUM = "medium"
        const val KIND = "kind"
    }
}
