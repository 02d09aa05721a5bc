/*
 * Names the user actions tracked as events, from booking state changes through creating, editing,
 * copying and searching bookings to phone calls, and gives each a fixed string key.
 */
package com.lordeza.dhdealer.enums

enum class FirebaseEvent {
    BookingStateAccept,
    BookingStateReject,
    BookingStateCancel,
    OpenCreateBooking,
    CreateBooking,
    OpenTablePage,
    SelectBookingOnTablePage,
    OpenEditBooking,
    EditBooking,
    CopyBooking,
    PhoneCall,
    SearchBooking,
    SelectedBooking;

    val key:String get() {
        return when(this) {
            BookingStateAccept -> "A_Accept_Booking"
            BookingStateReject -> "B_Reject_Booking"
            BookingStateCancel -> "C_Cancel_Booking"
            OpenCreateBooking -> "D_Open_Create_Booking"
            CreateBooking -> "E_Create_Booking"
            OpenTablePage -> "F_Open_Table_Page"
            SelectBookingOnTablePage -> "G_Selected_Booking_On_Table_Page"
            OpenEditBooking -> "H_Open_Edit_Booking"
            EditBooking -> "I_Edit_Booking"
            CopyBooking -> "Copy_Booking"
            PhoneCall -> "Phone_Call"
            SearchBooking -> "Search_Booking"
            SelectedBooking -> "Selected_Booking"
        }
    }
}
