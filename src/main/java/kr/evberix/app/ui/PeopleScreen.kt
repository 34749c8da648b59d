/*
 * Shows a searchable list of people and a detail screen for one person. PeopleScreen keeps the
 * search text in saved state and compacts it with PeopleSearch. It filters the given list by that
 * text and lays out a title, the search field, a count section and the matching rows in one
 * LazyColumn. Taps on rows and the add actions go back to the caller through callbacks.
 * PersonScreen keeps no state and only forwards its data and callbacks to PersonScreenContent.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.PeopleSearch
import kr.evberix.app.domain.Person

@Composable
fun PeopleScreen(
    people: List<Person>,
    open: (String) -> Unit,
    add: () -> Unit
) {
    // rememberSaveable keeps the typed query across configuration changes and saved-state
    // restoration.
    var query by rememberSaveable { mutableStateOf("") }
    // This is recomputed on every recomposition, but the filter below only reruns when this
    // compacted form changes.
    val key = PeopleSearch.compact(query)
    // Matches the compacted query against name, organization, role, context and topics
    val found =
        remember(people, key) {
            // Topics are joined into one string, so all of a person's topics are searched as a
            // single field.
            people.filter { person ->
                listOf(
                    person.name,
                    person.organization,
                    person.role,
                    person.context,
                    person.topics.joinToString()
                ).any { PeopleSearch.compact(it).contains(key) }
            }
        }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            start = 23.dp,
            end = 23.dp,
            top = 12.dp,
            bottom = 26.dp
        )
    ) {
        // Title, search field and count section share one lazy item, so they scroll away together
        // with the rows.
        item {
            PageTitle("사람을 기억하는\n작은 단서들.")
            Spacer(Modifier.height(18.dp))
            // A voice result replaces the whole query rather than appending to it, and a null
            // result leaves the query unchanged.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                Modifier.fillMaxWidth(),
                label = IeumAppSlots.peopleSearchLabel,
                leadingIcon = IeumAppSlots.peopleSearchIcon,
                trailingIcon = {
                    VoiceInputButton(
                        "인물 검색",
                        compact = true
                    ) { data ->
                        voiceValue(data, "value")?.let { query = it }
                    }
                },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The count is taken from the full list, not from the filtered results.
            Section("내 인맥 ${people.size}명", "추가", add)
        }
        // The message depends on the cause: with no people at all it invites adding the first one,
        // and with, say, three people and no match it reports no results.
        if (found.isEmpty()) {
            item {
                EmptyState(
                    if (people.isEmpty()) "첫 인연을 등록해 보세요." else "검색 결과가 없어요.",
                    Icons.Outlined.Search,
                    "인물 추가",
                    add
                )
            }
        }
        // Keys must be unique, because LazyColumn rejects duplicate keys; person ids serve as
        // those keys and keep each row's identity across filtering.
        items(found, key = { it.id }) { PersonRow(it) { open(it.id) } }
    }
}

/**
 * All actions go back to the caller through the callbacks, so this screen changes no data itself.
 */
@Composable
internal fun PersonScreen(
    d: AppData,
    person: Person,
    onNote: () -> Unit,
    onChat: () -> Unit,
    onTask: (String) -> Unit,
    onUrl: (String) -> Unit,
    onTranscript: (String) -> Unit,
    onMemory: (String?) -> Unit,
    onMerge: () -> Unit,
    onRemove: () -> Unit,
    onAddUpdate: () -> Unit
) {
    // PersonScreenContent lays out its own scrolling Page. Arguments are passed by position in a
    // different order from this function's parameters, so they must follow its signature exactly.
    PersonScreenContent(
            person,
            onNote,
            onChat,
            onMemory,
            d,
            onAddUpdate,
            onUrl,
            onMerge,
            onRemove,
            onTask,
            onTranscript
        )
}
