/*
 * Gives each shape of MutableState named extension properties whose getters and setters pass
 * straight through to value, so screen code can read and assign a field-like name. They are
 * private to this file and keyed only on the type argument, so any MutableState<String> here
 * exposes name, org, role, phone, email and rawText alike.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.MutableState

// Read and write the MutableState delegates that hold the card screen's editing flag,
// text fields, scan state, warnings and original-text toggle.

private var MutableState<Boolean>.editing: Boolean
    get() = this.value
    set(newEditing) { value = newEditing }

/**
 * Which field changes depends only on the state object the caller picks.
 */
private var MutableState<String>.name: String
    get() = this.value
    set(newName) { value = newName }
private var MutableState<String>.org: String
    get() = this.value
    set(newOrg) { value = newOrg }
private var MutableState<String>.role: String
    get() = this.value
    set(newRole) { value = newRole }
private var MutableState<String>.phone: String
    get() = this.value
    set(newPhone) { value = newPhone }
private var MutableState<String>.email: String
    get() = this.value
    set(newEmail) { value = newEmail }

private var MutableState<Boolean>.scanned: Boolean
    get() = this.value
    set(newScanned) { value = newScanned }
private var MutableState<String>.rawText: String
    get() = this.value
    set(newRawText) { value = newRawText }
/**
 * Assigning swaps the whole list, so a change shows only when a new list is assigned.
 */
private var MutableState<List<String>>.warnings: List<String>
    get() = this.value
    set(newWarnings) { value = newWarnings }
private var MutableState<Boolean>.showOriginal: Boolean
    get() = this.value
    set(newShowOriginal) { value = newShowOriginal }
