package kr.evberix.app

import kr.evberix.app.domain.AppData

/** 약속을 완료로 표시한다. 찾지 못한 약속이면 오류를 낸다. */
internal fun AppData.completeTask(id: String): AppData = let { d ->
    if (d.followUps.none { it.id == id }) {
        // An unknown id fails here rather than saving unchanged data.
        throw IllegalArgumentException("완료할 약속을 찾지 못했어요. 홈을 새로고침해 주세요.")
    }
    d.copy(followUps = d.followUps.map {
        if (it.id == id) it.copy(completed = true) else it
    })
}
