package kr.evberix.app.domain

/**
 * 명함을 표준 vCard 3.0 텍스트로 만든다.
 */
object VCard {
    /**
     * Backslash goes first so escapes added later aren't doubled; CR is dropped, so "a\r\nb"
     * becomes "a\nb".
     */
    private fun escape(v: String): String =
        v.replace("\\", "\\\\").replace("\n", "\\n").replace(";", "\\;").replace(",", "\\,").replace("\r", "")

    /**
     * [card]를 vCard 3.0 문자열로 직렬화한다.
     * 이름만 필수이며, 나머지 필드는 비어 있으면 생략한다.
     */
    fun encode(card: MyCard): String {
        require(card.name.isNotBlank()) { "명함에 표시할 이름을 입력해 주세요." }
        val lines = mutableListOf<String>()
        lines += "BEGIN:VCARD"
        lines += "VERSION:3.0"
        lines += "FN:" + escape(card.name)
        // N is required in 3.0; the whole name goes in its first (family name) part.
        lines += "N:" + escape(card.name) + ";;;;"
        if (card.organization.isNotBlank()) lines += "ORG:" + escape(card.organization)
        if (card.role.isNotBlank()) lines += "TITLE:" + escape(card.role)
        if (card.phone.isNotBlank()) lines += "TEL;TYPE=CELL:" + escape(card.phone)
        if (card.email.isNotBlank()) lines += "EMAIL:" + escape(card.email)
        lines += "END:VCARD"
        // vCard lines end in CRLF; the last line gets none.
        return lines.joinToString("\r\n")
    }
}
