package com.belbemex.map

// A task that belongs to a place, limited to days of week and an hour window.
// `subject` is whom it's about: "me" or a contact name.
data class PlaceTask(
    val id: String,
    val placeId: String,
    val text: String,
    val days: Set<Int> = emptySet(),   // day-of-week numbers 1..7
    val hourFrom: Int = 0,
    val hourTo: Int = 24,
    val subject: String = "me",
    val silent: Boolean = false
)
