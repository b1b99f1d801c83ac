package com.belbemex.map

/** «Инфо о сервере» — то, чем смартфон прикрепляется к точке: её адрес и персональный код устройства. */
data class ServerInfo(val baseUrl: String, val deviceId: String, val name: String)
