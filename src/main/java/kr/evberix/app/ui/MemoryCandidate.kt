/*
 * Holds one memory candidate; due defaults to empty and selected to false.
 */
package kr.evberix.app.ui

data class MemoryCandidate(
    val id: String,
    val kind: String,
    val text: String,
    val quote: String,
    val due: String = "",
    val selected: Boolean = false
)
