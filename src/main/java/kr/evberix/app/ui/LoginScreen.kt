/*
 * Shows a login and sign-up form built with Jetpack Compose. LoginEntry collects the view model's
 * busy and error flows and passes them, with two callbacks, to the stateless LoginScreen.
 * LoginScreen keeps the field values itself and re-checks them on every recomposition. The submit
 * button is enabled only when the email has the right shape, the password rules pass and no
 * request is running. Editing any field, or switching mode, clears the error shown.
 */
package kr.evberix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LockOpen
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import kr.evberix.app.IeumViewModel

@Composable
fun LoginEntry(vm: IeumViewModel) {
    val busy by vm.busy.collectAsStateWithLifecycle()
    val error by vm.error.collectAsStateWithLifecycle()
    // The clear-error callback writes null straight into vm.error's value. Submission forwards the
    // email, the password and the register flag unchanged to vm.signIn.
    LoginScreen(busy, error, {vm.error.value = null}, {email, password, register -> vm.signIn(email, password, register)})
}

@Composable
fun LoginScreen(busy: Boolean, error: String?, clearError: () -> Unit, submit: (String, String, Boolean) -> Unit) {
    // The mode and the email use rememberSaveable, so they are restored after the activity is
    // recreated. Both passwords and the visibility toggle use plain remember, so they are lost and
    // start empty again.
    var register by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmation by remember { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    // Basic shape check: something@something.something without whitespace
    val emailValid = email.trim().matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$"))
    // Passwords need at least 10 characters, and in register mode they must also equal the
    // confirmation. In login mode the confirmation is ignored. For example, in register mode
    // "abcdefghij" confirmed as "abcdefghi" fails, which keeps the button disabled.
    val passwordValid = password.length >= 10 && (!register || password == confirmation)
    Column(
        Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding().verticalScroll(rememberScrollState()).padding(horizontal = 28.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        BrandWordmark()
        Spacer(Modifier.height(42.dp))
        PageTitle(
            if (register) "소중한 연결의,\n첫 시작." else "좋은 인연을,\n다시 가까이.",
            if (register) "나의 관계 노트를 시작하세요." else "로그인하고 나의 기록을 이어가세요.",
        )
        Spacer(Modifier.height(30.dp))
        // Input is cut to 254 characters. The stored value is not trimmed; trimming happens only
        // in validation and on submit.
        FormField(email, { email = it.take(254); clearError() }, "이메일")
        Spacer(Modifier.height(12.dp))
        // The autofill content type switches with the mode, so autofill is told to expect a new
        // password when registering and an existing one when logging in. The trailing icon toggles
        // whether the characters are masked.
        OutlinedTextField(password, { password = it.take(256); clearError() }, modifier = Modifier.fillMaxWidth().semantics { contentType = if (register) ContentType.NewPassword else ContentType.Password }, enabled = !busy, label = { Text("비밀번호") }, visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(), trailingIcon = { IconButton({visible = !visible}) { Icon(if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, contentDescription = if (visible) "비밀번호 숨기기" else "비밀번호 보기") } }, singleLine = true)
        if (register) {
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(confirmation, { confirmation = it.take(256); clearError() }, modifier = Modifier.fillMaxWidth().semantics { contentType = ContentType.NewPassword }, enabled = !busy, label = { Text("비밀번호 확인") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
            // The mismatch hint appears only once something has been typed in the confirmation
            // field. The button stays disabled through passwordValid either way.
            if (confirmation.isNotEmpty() && confirmation != password) Text("비밀번호가 일치하지 않아요.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The error is shown exactly as the view model supplies it.
        if (error != null) Text(error, Modifier.padding(top = 14.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(24.dp))
        // The password is sent as typed, with surrounding spaces kept. Only the email is trimmed.
        PrimaryButton(if (busy) "잠시만 기다려 주세요…" else if (register) "계정 만들기" else "로그인", Icons.Outlined.LockOpen, emailValid && passwordValid && !busy) { submit(email.trim(), password, register) }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 12.dp))
        // Switching mode empties both password fields but keeps the email. Because of this, a
        // password typed in one mode is never submitted in the other. The toggle is disabled while
        // busy, so the mode cannot change during a request.
        TextButton({ register = !register; confirmation = ""; password = ""; clearError() }, Modifier.align(Alignment.CenterHorizontally).padding(top = 12.dp), enabled = !busy) { Text(if (register) "이미 계정이 있나요? 로그인" else "처음 오셨나요? 회원가입") }
        Text("기록은 로그인한 계정별로 안전하게 구분해 보관합니다.", color = Muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 24.dp))
    }
}
