package kr.evberix.app.domain

import java.net.URI

object LiveCardLink {
    /** Extracts only the opaque token from a live card link, or null if the link is not accepted. */
    fun token(value: String): String? = runCatching {
        val uri = URI(value.trim())
        if (uri.scheme !in setOf("https", "saix") ||
            uri.userInfo != null || uri.port != -1 ||
            uri.query != null || uri.fragment != null || uri.rawPath != uri.path
        ) return@runCatching null
        val token = when {
            uri.scheme == "https" && uri.host == "card-host.example" && uri.path.startsWith("/card/") ->
                uri.path.removePrefix("/card/")
            uri.scheme == "saix" && uri.host == "card" ->
                uri.path.removePrefix("/")
            else -> null
        } ?: return@runCatching null
        // Only 40 to 64 URL-safe characters are accepted; anything else yields null.
        token.takeIf { it.matches(Regex("[A-Za-z0-9_-]{40,64}")) }
    }.getOrNull()
}
