/*
 * Chooses starting data: DemoData's sample set when demo is true, otherwise AppData(true).
 */
package kr.evberix.app

import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.DemoData

internal fun initialData(
    demo: Boolean,
): AppData =
    if (demo) {
        DemoData.create()
    } else {
        AppData(true)
    }
