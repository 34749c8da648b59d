package kr.evberix.app

/** 약속을 완료로 표시한다. 찾지 못한 약속이면 오류를 낸다. */
fun IeumViewModel.completeAssistantTask(id: String) = change { d ->
    if (d.followUps.none { it.id == id }) {
        // An unknown id fails here rather than saving unchanged data.
        throw IllegalArgumentException("완료할 약속을 찾지 못했어요. 홈을 새로고침해 주세요.")
    }
    d.copy(followUps = d.followUps.map {
        if (it.id == id) it.copy(done = true) else it
    })
}
