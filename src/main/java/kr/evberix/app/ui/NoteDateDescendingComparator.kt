/*
 * Orders notes newest first by comparing their dates in reverse.
 */
package kr.evberix.app.ui

import kr.evberix.app.domain.Note

class NoteDateDescendingComparator<T> : Comparator<Note> {
  override fun compare(a: Note, b: Note): Int = compareValues(b.date, a.date)
}
