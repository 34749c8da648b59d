/*
 * Root composable that hands the view model's handlers to nested screens through composition
 * locals, so they need not be passed down.
 */
package kr.evberix.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kr.evberix.app.IeumViewModel

// Collects the app data and provides the voice, card and photo handlers to the content.
@Composable
fun IeumApp(vm: IeumViewModel = viewModel()) {
    // Collection pauses while the lifecycle is below STARTED; each new value recomposes and
    // refreshes the people list.
    val data by vm.data.collectAsStateWithLifecycle()
    // remember(vm) keeps each handler reference stable, so readers skip recomposition unless vm
    // changes.
    CompositionLocalProvider(
        LocalVoiceAssistant provides remember(vm) { vm::prepareVoice },
        LocalCardExtractor provides remember(vm) { vm::extractCard },
        LocalCardProcessor provides remember(vm) { vm::prepareCardPhoto },
        LocalCardPhotoLoader provides remember(vm) { vm::loadCardPhoto },
        LocalVoicePeople provides data.people,
    ) {
        IeumAppContent(vm)
    }
}
