package kr.evberix.app

import java.net.URI

/** Accepts only https URLs with a host and without user info. */
fun validateUrl(url: String) {
    // Parse failures become IllegalArgumentException, the same type the save functions throw for
    // bad input.
    val uri = try { URI(url) } catch (e: Exception) { throw IllegalArgumentException("올바른 HTTPS 주소를 입력해 주세요.") }
    val safe = uri.scheme == "https" &&
        uri.host?.isNotBlank() == true &&
        uri.userInfo == null
    if (!safe) throw IllegalArgumentException("https://로 시작하는 주소를 입력해 주세요.")
}
