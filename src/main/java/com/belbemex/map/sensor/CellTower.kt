package com.belbemex.map.sensor

/**
 * CellTower: информация о базовой станции мобильной связи.
 */
data class CellTower(
    val type: String,          // GSM/LTE/WCDMA/NR
    val cid: Long?,            // Cell ID
    val areaCode: Long?,       // LAC/TAC
    val pci: Int?,             // PCI (LTE) / PSC (WCDMA)
    val dbm: Int?
)
