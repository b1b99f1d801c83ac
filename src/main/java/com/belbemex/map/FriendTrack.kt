package com.belbemex.map

/** Трек одного друга: имя и точки; lastAt по умолчанию — время последней точки. */
data class FriendTrack(val id: String, val name: String, val points: List<PosPoint>, val lastAt: Long = points.lastOrNull()?.ts ?: 0)
