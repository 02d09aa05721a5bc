/*
 * Names the booking fields: dates, customer contact, per-day and per-hour pricing, delivery,
 * pickup and deposit fees, discounts, grand total and note.
 */
package com.lordeza.dhdealer.enums

enum class BookingInfo {
    DateDelivery,
    DatePickup,
    UserFirstName,
    UserLastName,
    UserPhoneNumber,
    UserEmail,
    PricePerDay,
    TotalDays,
    TotalPriceForDays,
    PricePerHour,
    TotalHour,
    TotalPriceForHour,
    DeliveryPrice,
    PickupPrice,
    DepositPrice,
    CouponDiscount,
    CouponCode,
    Discount,
    GrandTotalPrice,
    Note;
}
