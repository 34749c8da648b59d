package kr.evberix.app.ui

import kotlinx.coroutines.delay

import kr.evberix.app.IeumViewModel

/** 15초 간격으로 구글 정보를 다시 불러옵니다. */
internal suspend fun pollGoogleAgent(vm: IeumViewModel) { while (true) { vm.loadGoogle(); delay(15_000) } }
