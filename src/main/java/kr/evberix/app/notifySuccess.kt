/*
 * Runs onSuccess at once in the caller's coroutine and returns.
 */
package kr.evberix.app

suspend fun IeumViewModel.notifySuccess(onSuccess: () -> Unit) {
    onSuccess()
}
