/*
 * Wraps the view model's loadLiveCards call as a reusable no-argument function object.
 */
package kr.evberix.app.ui

import kr.evberix.app.IeumViewModel

internal class LoadLiveCardsAction(private val vm: IeumViewModel) : () -> Unit {
    override fun invoke() = vm.loadLiveCards()
}
