/*
 * Completes a memory mutation by calling the onSuccess callback once.
 */
package kr.evberix.app

internal suspend fun mutateMemoryDone(onSuccess: () -> Unit) {
    onSuccess()
}
