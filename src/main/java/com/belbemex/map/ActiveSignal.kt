package com.belbemex.map

/** Активное сигнальное уведомление: заголовок и текст. */
data class ActiveSignal(val title: String, val text: String)
