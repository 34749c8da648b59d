/*
 * Holds one weather observation; degrees rounds temperature half to even, so 21.6 shows as 22°.
 */
package kr.evberix.app.ui

import kotlin.math.round

data class WeatherInfo(
    val city: String,
    val name: String,
    val temperature: Double,
    val code: Int,
    val isDay: Boolean,
    val observedAt: String,
    val stale: Boolean
) {
    val degrees: String get() = "${round(temperature).toInt()}°"
}
