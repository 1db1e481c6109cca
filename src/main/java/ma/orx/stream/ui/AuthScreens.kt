/*
 * Builds the login and registration screens in Compose, each wrapped in one shared card shell and
 * built from shared text-field and button helpers. Each screen keeps its inputs and status in
 * remembered state and checks inputs locally. It then calls the matching Repository auth method in
 * a coroutine from rememberCoroutineScope and maps the result (Ok, Err with a code, or Network)
 * onto that state. Two lookup functions turn error codes into user text, and their fallback also
 * covers network failures. Login saves the returned token and username in the OrxStore before
 * calling onLoggedIn, while registration never logs in and instead shows a confirmation leading
 * back to login.
 */
package ma.orx.stream.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ma.orx.stream.R
import ma.orx.stream.data.OrxStore
import ma.orx.stream.data.Repository
import ma.orx.stream.ui.theme.OrxPalette
import kotlinx.coroutines.launch

/**
 * Accent shared by the primary buttons and by all error and warning text on these screens.
 */
private val AuthRed = Color(0xFFE50914)

/**
 * Any code not listed, including the empty string passed on a network failure, falls to the
 * generic retry text; "missing_fields" is also raised locally before any request is sent.
 */
private fun loginErrorText(code: String): String = when (code) {
    "bad_credentials" -> "اسم المستخدم أو كلمة السر غير صحيحة."
    "not_verified"    -> "هاد الحساب ما زال ما تأكدش — تحقق من بريدك الإلكتروني."
    "too_many_attempts" -> "محاولات كثيرة — جرّب من بعد 15 دقيقة."
    "missing_fields"  -> "عمّر جميع الخانات."
    else              -> "حدث خطأ — جرّب مرة أخرى."
}

/**
 * The "invalid_username", "invalid_email" and "short_password" entries are also used by
 * RegisterScreen's local checks, so the text is the same whichever side rejects the input; a
 * password mismatch has no code here and its text is written by the caller.
 */
private fun registerErrorText(code: String): String = when (code) {
    "email_taken"    -> "هاد البريد مستعمل فحساب آخر."
    "invalid_email"  -> "البريد الإلكتروني غير صالح."
    "short_password" -> "كلمة السر خاصها 6 أحرف على الأقل."
    "taken"          -> "هاد الاسم مستعمل — اختار اسم آخر."
    "invalid_username" -> "اسم المستخدم: 3 حتى 20 حرف، حروف صغيرة وأرقام و _ فقط."
    else             -> "حدث خطأ — جرّب مرة أخرى."
}

/**
 * Shared frame for both screens: a full-screen scrollable box centering one card that holds the
 * logo, title, subtitle and then the caller's content; isLight only picks logo_dark over logo.
 */
@Composable
private fun AuthShell(
    isLight: Boolean,
    title: String,
    subtitle: String,
    content: @Composable () -> Unit,
) {
    // The padding comes after verticalScroll, so it sits inside the scrolling area and scrolls
    // with the card when the form is taller than the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = OrxPalette.card),
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                Image(
                    painter = painterResource(if (isLight) R.drawable.logo_dark else R.drawable.logo),
                    contentDescription = "ORX STREAM",
                    modifier = Modifier.height(48.dp),
                )
                Spacer(Modifier.height(16.dp))
                Text(title, style = MaterialTheme.typography.headlineMedium, textAlign = TextAlign.Center)
                Spacer(Modifier.height(6.dp))
                Text(subtitle, color = OrxPalette.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                // Content comes last, below the 20dp gap, inside a column that centers children
                // horizontally unless the content sets its own alignment.
                content()
            }
        }
    }
}

/**
 * The visible flag is remembered per field instance, so each password field toggles on its own and
 * starts masked; for non-password fields it is never changed.
 */
@Composable
private fun AuthField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
) {
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        visualTransformation = if (isPassword && !visible) PasswordVisualTransformation() else VisualTransformation.None,
        trailingIcon = if (isPassword) {
            {
                IconButton(onClick = { visible = !visible }) {
                    Text(if (visible) "🙈" else "👁")
                }
            }
        } else null,
        singleLine = true,
    )
}

/**
 * Disabled while loading, so with callers setting loading before they launch, a second tap cannot
 * start a second request for the same submit.
 */
@Composable
private fun AuthButton(text: String, loading: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        enabled = !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = AuthRed, contentColor = Color.White),
    ) {
        // While loading, only the spinner is drawn; the label passed in is ignored.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── Login ───────────────────────────────────────────────────────────────

@Composable
fun LoginScreen(
    isLight: Boolean,
    store: OrxStore,
    onLoggedIn: () -> Unit,
    onGoRegister: () -> Unit,
) {
    // Held with remember, so these values last across recompositions of this screen only.
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // True only after a login failed with "not_verified"; editing either field clears it with
    // error, hiding the resend offer.
    var notVerified by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    // Not cleared by typing or by a new login tap, so the last resend result stays until the next
    // resend.
    var resendNote by remember { mutableStateOf<String?>(null) }
    var resending by remember { mutableStateOf(false) }
    // Tied to this composable: if the screen leaves composition, launched requests are cancelled
    // and their state updates never run.
    val scope = rememberCoroutineScope()

    AuthShell(
        isLight = isLight,
        title = "تسجيل الدخول",
        subtitle = "سجّل الدخول بحساب ORX STREAM ديالك",
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            // Typing resets the error state so a stale message does not stay beside changed input.
            AuthField(login, { login = it; error = null; notVerified = false }, "اسم المستخدم أو البريد الإلكتروني")
            AuthField(password, { password = it; error = null; notVerified = false },
                "كلمة السر", keyboardType = KeyboardType.Password, isPassword = true)
            if (error != null) {
                Text(error!!, modifier = Modifier.fillMaxWidth(), color = AuthRed,
                    fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // Offer to resend the verification link.
            if (notVerified) {
                // resending is set on the same tap to disable the button, and resendNote is
                // cleared so an old result does not show beside the spinner.
                TextButton(
                    onClick = {
                        resending = true; resendNote = null
                        scope.launch {
                            // Only a sent mail counts; a refusal, a failed send or no network all
                            // say it could not be sent.
                            val res = Repository.authResend(login.trim())
                            // A null emailSent counts as sent; only an explicit false or a non-Ok
                            // result gives the failure note.
                            resendNote = if (res is Repository.AuthResult.Ok && res.emailSent != false)
                                "صيفطنا ليك رابط التأكيد مرة أخرى — شوف بريدك الإلكتروني."
                            else "ما قدرناش نصيفطو الرابط — جرّب مرة أخرى."
                            resending = false
                        }
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    enabled = !resending,
                ) {
                    if (resending) CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                    ) else Text("صيفط ليا رابط التأكيد مرة أخرى", color = OrxPalette.desc)
                }
            }
            if (resendNote != null) {
                Text(resendNote!!, modifier = Modifier.fillMaxWidth(),
                    color = OrxPalette.muted, fontSize = 13.sp, textAlign = TextAlign.Center)
            }
            // The login is trimmed but the password is sent as typed. Example: "  bob " with "pw"
            // sends "bob"; "   " with any password shows missing_fields and sends nothing.
            AuthButton(if (loading) "" else "تسجيل الدخول", loading) {
                val l = login.trim()
                if (l.isEmpty() || password.isEmpty()) {
                    error = loginErrorText("missing_fields"); return@AuthButton
                }
                // Clearing notVerified hides the resend offer during the new attempt.
                loading = true; error = null; notVerified = false
                scope.launch {
                    when (val res = Repository.authLogin(l, password)) {
                        is Repository.AuthResult.Ok -> {
                            // Both values are saved before onLoggedIn runs, so whatever it leads
                            // to can already read them from the store.
                            store.setAuthToken(res.token)
                            store.setAuthUsername(res.username)
                            onLoggedIn()
                        }
                        // An unverified account gets the resend offer with its text.
                        is Repository.AuthResult.Err -> {
                            error = loginErrorText(res.code)
                            // Any other code leaves the resend offer hidden.
                            notVerified = res.code == "not_verified"
                        }
                        // No code at all: the generic text.
                        Repository.AuthResult.Network -> error = loginErrorText("")
                    }
                    // Runs after every branch, including Ok after onLoggedIn has already been
                    // called.
                    loading = false
                }
            }
            TextButton(onClick = onGoRegister, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                Text(buildAnnotatedString {
                    append("تحب تعمل حساب جديد؟ ")
                    withStyle(SpanStyle(color = OrxPalette.desc)) { append("سجّل") }
                })
            }
        }
    }
}

// ── Register ────────────────────────────────────────────────────────────

@Composable
fun RegisterScreen(
    isLight: Boolean,
    onGoLogin: () -> Unit,
) {
    // All form state is local; nothing here reads or writes the OrxStore, so a successful
    // registration does not sign the user in.
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }
    // Set when the account was created — after that we show a confirmation
    // and send them to the login screen to sign in.
    var doneEmail by remember { mutableStateOf<String?>(null) }
    // Read only once doneEmail is set; only the Ok branch can change it.
    var doneEmailSent by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    AuthShell(
        isLight = isLight,
        title = "إنشاء حساب جديد",
        subtitle = "حساب واحد للموقع والتطبيق",
    ) {
        // Nothing here sets doneEmail back to null, so the confirmation stays until onGoLogin is
        // used.
        if (doneEmail != null) {
            // Account created — send them to sign in.
            Text(
                "صيفطنا ليك رابط التأكيد لـ " + doneEmail +
                    " — ضغط عليه باش تفعّل حسابك، ومن بعد تقدر تسجّل الدخول.",
                color = OrxPalette.desc, fontSize = 14.sp, lineHeight = 22.sp,
                textAlign = TextAlign.Center,
            )
            // Shown only when the server explicitly reported emailSent = false.
            if (!doneEmailSent) {
                Spacer(Modifier.height(10.dp))
                Text(
                    "الحساب تصاوب، ولكن ما قدرناش نصيفطو البريد — " +
                        "طلب رابط جديد من صفحة الدخول.",
                    color = AuthRed, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Passes loading = false because this button only navigates and sends no request.
            AuthButton("رجوع لتسجيل الدخول", false) { onGoLogin() }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // Lowercased on every keystroke, so the field never shows capitals; the submit
                // handler lowercases again along with trimming.
                AuthField(username, { username = it.lowercase(); error = null },
                    "اسم المستخدم (حروف صغيرة وأرقام و _)")
                AuthField(email, { email = it; error = null }, "البريد الإلكتروني",
                    keyboardType = KeyboardType.Email)
                AuthField(password, { password = it; error = null },
                    "كلمة السر (6 أحرف على الأقل)", keyboardType = KeyboardType.Password, isPassword = true)
                AuthField(confirm, { confirm = it; error = null }, "تأكيد كلمة السر",
                    keyboardType = KeyboardType.Password, isPassword = true)
                if (error != null) {
                    Text(error!!, modifier = Modifier.fillMaxWidth(), color = AuthRed,
                        fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                AuthButton(if (loading) "" else "إنشاء الحساب", loading) {
                    // Checks run in order (username, email, password length, match), and the first
                    // failure sets error and returns before any request. Example: "Ab" becomes
                    // "ab" and fails the 3 to 20 length; "a-b" fails because '-' is not allowed;
                    // "a_b1" passes.
                    val u = username.trim().lowercase()
                    val e = email.trim().lowercase()
                    if (!u.matches(Regex("^[a-z0-9_]{3,20}$"))) {
                        error = registerErrorText("invalid_username"); return@AuthButton
                    }
                    if (!e.matches(Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$"))) {
                        error = registerErrorText("invalid_email"); return@AuthButton
                    }
                    // The password is not trimmed, so spaces count toward the 6 characters.
                    if (password.length < 6) { error = registerErrorText("short_password"); return@AuthButton }
                    if (password != confirm) { error = "كلمتا السر غير متطابقتين."; return@AuthButton }
                    loading = true; error = null
                    scope.launch {
                        // Sends the normalized username and email, not the raw field values.
                        when (val res = Repository.authRegister(u, e, password)) {
                            // A missing email_sent leaves doneEmailSent true, so no warning shows.
                            is Repository.AuthResult.Ok -> {
                                // The normalized email is what the confirmation text shows.
                                doneEmail = e
                                res.emailSent?.let { doneEmailSent = it }
                            }
                            is Repository.AuthResult.Err -> error = registerErrorText(res.code)
                            Repository.AuthResult.Network -> error = registerErrorText("")
                        }
                        // Reset after every branch; on Ok the form is already replaced, so this
                        // matters only for the error paths.
                        loading = false
                    }
                }
                TextButton(onClick = onGoLogin, modifier = Modifier.align(Alignment.CenterHorizontally)) {
                    Text(buildAnnotatedString {
                        append("عندك حساب؟ ")
                        withStyle(SpanStyle(color = OrxPalette.desc)) { append("سجّل الدخول") }
                    })
                }
            }
        }
    }
}
