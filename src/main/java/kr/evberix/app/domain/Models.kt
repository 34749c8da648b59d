/*
 * Produces random UUID strings; Note uses one as its default id.
 */
package kr.evberix.app.domain

import java.util.UUID

fun newId(): String = UUID.randomUUID().toString()
