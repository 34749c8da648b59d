/*
 * An immutable pairing of an integer revision with an AppData value.
 */
package kr.evberix.app.data

import kr.evberix.app.domain.AppData

data class RemoteSnapshot(val revision: Int, val data: AppData)
