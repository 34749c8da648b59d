/*
 * Returns a function reference that calls loadGoogle on the given view model.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal fun loadGoogle(vm: IeumViewModel): () -> Unit = vm::loadGoogle
