/*
 * Maps a photo-kind string to a PhotoCarKind by exact, case-sensitive match on eight strings. Any
 * other string falls back to ExteriorDetail, so bad input never throws.
 */
package com.lordeza.dhdealer.enums

class HelperPhotoCarKind {
    fun init(photoCarKind: String): PhotoCarKind {
        return when (photoCarKind) {
            "side_left" -> PhotoCarKind.SideLeft
            "back_corner" -> PhotoCarKind.BackCorner
            "side_right" -> PhotoCarKind.SideRight
            "exterior_detail" -> PhotoCarKind.ExteriorDetail
            "back" -> PhotoCarKind.Back
            "front" -> PhotoCarKind.Front
            "interior_detail" -> PhotoCarKind.InteriorDetail
            "front_corner" -> PhotoCarKind.FrontCorner
            else -> PhotoCarKind.ExteriorDetail
        }
    }
}
