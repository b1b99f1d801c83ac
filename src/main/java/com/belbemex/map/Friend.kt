package com.belbemex.map

/** Друг: id устройства на сервере и имя. */
data class Friend(val id: String, val name: String)
