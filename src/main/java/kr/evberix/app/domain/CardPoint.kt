package kr.evberix.app.domain

/** A corner of a business card on its photo, in 0..1 of the photo's width and height. */
data class CardPoint(val x: Float, val y: Float)
