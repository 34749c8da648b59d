/*
 * Applies an accept or reject decision to a pending organization update: it marks the update,
 * replaces the person's organization and archives the previous one as a dated membership.
 */
package kr.evberix.app

import java.time.LocalDate
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Membership

suspend fun reviewUpdate(data: AppData, updateId: String, accept: Boolean): AppData {
    // Throws NoSuchElementException for an unknown updateId or personId.
    val update = data.updates.first { it.id == updateId }
    // An update that was already handled is left unchanged
    if (update.reviewed || update.dismissed) return data
    val person = data.people.first { it.id == update.personId }
    return data.copy(updates = data.updates.map {
        if (it.id == updateId) it.copy(reviewed = accept, dismissed = !accept) else it
    },
        people = if (accept && update.proposedOrganization.isNotBlank()) data.people.map {
            if (it.id == person.id) it.copy(organization = update.proposedOrganization) else it
        } else data.people,
        memberships = if (accept && update.proposedOrganization.isNotBlank() && update.proposedOrganization != person.organization)
            data.memberships + Membership(person.id, person.organization, update.id, LocalDate.now().toString()) else data.memberships)
}

@JvmName("reviewUpdateIn")
internal suspend fun AppData.reviewUpdate(id: String, accept: Boolean): AppData = reviewUpdate(this, id, accept)
