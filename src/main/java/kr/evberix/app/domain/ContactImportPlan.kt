/*
 * Holds contacts ready to import, plus string-keyed reasons why others need review.
 */
package kr.evberix.app.domain

data class ContactImportPlan(val ready: List<DeviceContact>, val reviewReasons: Map<String, String>)
