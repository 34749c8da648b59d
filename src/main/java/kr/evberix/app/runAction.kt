/*
 * Runs action on the Default dispatcher and suspends until it finishes.
 */
package kr.evberix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun IeumViewModel.runAction(action: () -> Unit) { withContext(Dispatchers.Default) { action() } }
