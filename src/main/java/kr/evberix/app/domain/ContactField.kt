/*
 * Lists the contact fields, each carrying a Korean display label.
 */
package kr.evberix.app.domain

enum class ContactField(val label: String) {
    NAME("이름"),
    PHONE("대표 전화"),
    EMAIL("대표 이메일"),
    ORGANIZATION("소속"),
    ROLE("직책"),
}
