/*
 * Validates and forwards a note's fields to a save callback, and provides a person selector
 * composable. The selector shows the chosen person in a read-only field. Tapping the field toggles
 * an expanded flag, which opens a dialog with a search box and a filtered, scrollable list.
 * Choosing a row sends the person's id to onSelect and closes the dialog. The caller owns the
 * selected id, so the field changes only when the caller passes the new id back in.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kr.evberix.app.domain.PeopleSearch
import kr.evberix.app.domain.Person

// Save action of the note screen: a due date is only checked when a task is given.
internal fun ColumnScope.noteScreenSaveAction(
    onSave: (String, String, String, String, String, String) -> Unit,
    requestId: String,
    selectedId: String,
    text: String,
    voice: Boolean,
    task: String,
    due: String,
    onMessage: (String) -> Unit
) {
    if (task.isNotBlank()) {
        // Text that LocalDate.parse rejects shows the message, and the return exits before onSave,
        // so nothing is saved.
        runCatching { LocalDate.parse(due) }.onFailure { onMessage("기한을 YYYY-MM-DD 형식으로 입력해 주세요."); return }
    }
    // All six arguments are strings, so their order must match the callback's positions; the third
    // one records how the note was entered.
    onSave(selectedId, text, if (voice) "음성 입력 후 확인" else "직접 기록", task, due, requestId)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonPicker(people: List<Person>, selected: String, label: String = "연결할 인물", onSelect: (String) -> Unit) {
    // The state object is kept alongside the delegated var so personPickerRow gets the same
    // expanded flag.
    val expandedState = remember { mutableStateOf(false) }; var expanded by expandedState
    // The search text survives configuration changes, but expanded uses plain remember and starts
    // closed again.
    var search by rememberSaveable { mutableStateOf("") }
    // When no id matches, for example an empty selected, person is null and the field shows an
    // empty string.
    val person = people.firstOrNull { it.id == selected }
    // The requested value is ignored and the flag is simply flipped.
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
        OutlinedTextField(
            value = person?.let { "${it.name} · ${it.organization.ifBlank { it.context }}" }.orEmpty(),
            onValueChange = {},
            modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable),
            readOnly = true,
            label = { Text(label) },
            // Voice picks a person by name; the arrow shows whether the list is open.
            trailingIcon = { personPickerRow(label, onSelect, expandedState) },
            shape = RoundedCornerShape(12.dp),
        )
    }
    if (expanded) AlertDialog(
        onDismissRequest = { expanded = false },
        confirmButton = { TextButton(onClick = { expanded = false }, content = IeumAppSlots.pickerCloseLabel) },
        title = { Text(label) },
        text = {
            Column {
                FormField(search, { search = it }, "이름·소속으로 검색")
                val query = PeopleSearch.compact(search)
                // The query and each name, organization and context all pass through
                // PeopleSearch.compact, and a blank query keeps everyone; filtering reruns only
                // when people or the compacted query changes.
                val filtered = remember(people, query) {
                    people.filter { query.isBlank() || listOf(it.name, it.organization, it.context).any { value -> PeopleSearch.compact(value).contains(query) } }
                }
                Text("${filtered.size}명", color = Muted, modifier = Modifier.padding(vertical = 8.dp))
                LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
                    if (filtered.isEmpty()) item(content = IeumAppSlots.pickerNoMatchItem)
                    // Ids serve as LazyColumn keys, so duplicate ids would break the list.
                    items(filtered, key = { it.id }) { item ->
                        val role = item.organization.ifBlank { item.context }
                        DropdownMenuItem(text = { Text("${item.name} · $role", maxLines = 2) }, onClick = { onSelect(item.id); expanded = false })
                    }
                }
            }
        },
    )
}
