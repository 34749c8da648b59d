/*
 * Merges device contacts into an AppData's people. mergeContacts creates the counters, and
 * applyContactImport runs ContactImport.apply on the default dispatcher and writes the added,
 * updated and skipped counts into them. The counts are then packed into a ContactMerge with the
 * new data.
 */
package kr.evberix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.jvm.internal.Ref

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.ContactField
import kr.evberix.app.domain.ContactImport
import kr.evberix.app.domain.DeviceContact

internal suspend fun applyContactImport(
    d: AppData,
    added: Ref.IntRef,
    updated: Ref.IntRef,
    skipped: Ref.IntRef,
    contacts: List<DeviceContact>,
    choices: Map<String, String>,
    fields: Set<ContactField>,
    overwrite: Boolean,
): AppData {
    // Demo data is rejected with IllegalArgumentException before any work, so sample people never
    // mix with phone contacts.
    require(!d.demo) { "샘플 모드에서는 휴대폰 연락처를 섞지 않아요. 내 기록으로 시작해 주세요." }
    val result =
        withContext(Dispatchers.Default) {
            ContactImport.apply(
                d.people,
                contacts,
                choices,
                fields,
                overwrite,
            )
        }
    added.element = result.added
    updated.element = result.updated
    skipped.element = result.skipped
    // The returned copy is always marked initialized and non-demo, and every other field of d is
    // kept.
    return d.copy(
        initialized = true,
        demo = false,
        people = result.people,
    )
}

/**
 * The new AppData with the counts of one import.
 */
internal class ContactMerge(val data: AppData, val added: Int, val updated: Int, val skipped: Int)

internal suspend fun AppData.mergeContacts(contacts: List<DeviceContact>, choices: Map<String, String>, fields: Set<ContactField>, overwrite: Boolean): ContactMerge {
    val added = Ref.IntRef()
    val updated = Ref.IntRef()
    val skipped = Ref.IntRef()
    val data = applyContactImport(this, added, updated, skipped, contacts, choices, fields, overwrite)
    return ContactMerge(data, added.element, updated.element, skipped.element)
}
