/*
 * Eight car photo angles, which HelperPhotoCarKind.init produces from strings.
 */
package com.lordeza.dhdealer.enums

enum class PhotoCarKind {
    BackCorner,
    Back,
    SideRight,
    SideLeft,
    FrontCorner,
    Front,
    InteriorDetail,
    ExteriorDetail
}
