/*
 * Renders the profile tab from HomeVM's user, error and toast flows and the session's language,
 * and opens two form sheets for editing the profile and the password. ProfileScreen loads once.
 * While no user is there it shows an error box or a skeleton; after that it shows the scrolling
 * groups. Row clicks go to the navigation callbacks or to profile helpers launched on the screen's
 * coroutine scope. All messages reach one SnackbarHostState, either from HomeVM's toast, which is
 * cleared once shown, or through profileSay. ProfileSheet owns the busy flag, the per-field errors
 * and the common error, and hands them to the save function that fills them.
 */
package uz.cstop.panel.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.push.Push

/** Shows [text] in the profile's snackbar without waiting for it. */
internal fun profileSay(scope: CoroutineScope, snack: SnackbarHostState, text: String) {
    // launch returns at once while showSnackbar suspends until the snackbar is gone, so click
    // handlers never wait on it; a second message waits inside showSnackbar until the first one is
    // dismissed.
    scope.launch { snack.showSnackbar(text) }
}

/** Profile: the account and its balance, name and email, password, language, push, security, updates, devices, sign-out. */
@Composable
fun ProfileScreen(onDevices: () -> Unit, onChangePin: () -> Unit, onBalance: () -> Unit) {
    val s = LocalStrings.current
    val m = LocalMon.current
    val app = App.instance
    val ctx = LocalContext.current
    val home: HomeVM = viewModel()
    val user by home.user.collectAsState()
    val err by home.error.collectAsState()
    val toast by home.toast.collectAsState()
    val lang by app.session.lang.collectAsState()
    val snack = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The switch state is a remembered copy of the session flag read on first composition; setPush
    // below updates this copy and the session together so they stay equal.
    var push by remember { mutableStateOf(app.session.pushEnabled) }
    // A build without Firebase settings says so under the push switch.
    val pushReady = remember { Push.available(ctx) }
    // Like push, a remembered copy of the lock's biometric flag, changed only through setBio.
    var bio by remember { mutableStateOf(app.lock.biometricEnabled) }
    var editing by remember { mutableStateOf(false) }
    var changingPassword by remember { mutableStateOf(false) }
    // Only a refusal gets a message; a grant needs nothing more here.
    val askPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) profileSay(scope, snack, s.pushDenied)
    }

    // Keyed on Unit, so the profile loads once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { profileLoad(home) }
    // Restarts whenever toast changes; a null toast returns at once.
    LaunchedEffect(toast) {
        val t = toast ?: return@LaunchedEffect
        // Suspends until the snackbar is dismissed, so the toast is cleared only after it was
        // seen; a new toast arriving meanwhile restarts the effect and cancels this one.
        snack.showSnackbar(t.errorText(s))
        // Clearing to null lets the same toast value, set again later, trigger the effect once
        // more.
        home.toast.value = null
    }

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(s.profile)
            val u = user
            // The error box appears only while no user has loaded; an error after a successful
            // load leaves the profile content on screen.
            when {
                u == null && err != null -> ErrorBox(err!!.errorText(s)) { home.load() }
                u == null -> Skeleton { Column(Modifier.padding(Ds.s4), verticalArrangement = Arrangement.spacedBy(Ds.s3)) { skCardContent(); SkGroup(4) } }
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s3),
                ) {
                    Box(Modifier.clickable(onClick = onBalance)) {
                        // Login and email are joined with a dot, and blank ones are skipped, e.g.
                        // login "ali" with a blank email gives just "ali".
                        SectionHero(u.name, listOf(u.login, u.email).filter { it.isNotBlank() }.joinToString(" · "),
                            R.drawable.ill_profile, fmtMoney(u.balance, u.currency, lang), s.balance)
                    }
                    SectionHeader(s.account)
                    Group {
                        GroupRow(Icons.Default.Person, m.profileEdit, u.email, first = true, onClick = { editing = true })
                        GroupRow(Icons.Default.Key, m.password, onClick = { changingPassword = true })
                        // Choosing a language saves it in a coroutine; failures are reported
                        // through the snackbar that profileSaveLanguage receives.
                        GroupRow(Icons.Default.Language, s.language, trailing = {
                            LangSwitch(lang) { l -> scope.launch { profileSaveLanguage(app, l, s, scope, snack) } }
                        })
                        // The site path goes to HomeVM, which passes the resulting link to the
                        // callback; here it opens outside the app.
                        GroupRow(Icons.AutoMirrored.Filled.OpenInNew, s.profileOnSite, s.onSite, onClick = {
                            home.openOnSite("/cabinet/profile") { openExternal(ctx, it) }
                        })
                    }
                    Group {
                        // The choice is stored before registering: Push.register does nothing while push is off.
                        val setPush = { on: Boolean ->
                            push = on
                            app.session.setPushEnabled(on)
                            scope.launch { profilePushToggle(on, ctx, askPerm, s, app, scope, snack) }
                        }
                        // The hint under the title tells whether push can work in this build; a
                        // tap on the row flips the state, and the switch sets it directly.
                        GroupRow(Icons.Default.Notifications, s.notifications, if (pushReady) s.notificationsHint else s.pushNoFirebase, first = true,
                            onClick = { setPush(!push) }, trailing = { Switch(push, { setPush(it) }) })
                        GroupRow(Icons.AutoMirrored.Filled.Send, s.pushTest, onClick = {
                            scope.launch { profilePushTest(app, s, scope, snack) }
                        })
                    }
                    SectionHeader(s.security)
                    Group {
                        GroupRow(Icons.Default.Lock, s.changePin, first = true, onClick = onChangePin)
                        // As at the PIN setup, the fingerprint is turned on only once the prompt accepts it.
                        if (Bio.available(ctx)) {
                            // Turning on waits for the prompt's success callback before storing
                            // and showing it, while turning off applies at once.
                            val setBio = { on: Boolean ->
                                if (on) Bio.prompt(ctx, s) { app.lock.setBiometric(true); bio = true }
                                else { app.lock.setBiometric(false); bio = false }
                            }
                            GroupRow(Icons.Default.Fingerprint, s.bioToggle, s.bioToggleHint,
                                onClick = { setBio(!bio) }, trailing = { Switch(bio, { setBio(it) }) })
                        }
                    }
                    // Update progress and results are reported through the same snackbar.
                    UpdateRow(lang) { profileSay(scope, snack, it) }
                    Group {
                        GroupRow(Icons.Default.Devices, s.devices, LocalLook.current.devicesSub, first = true, onClick = onDevices)
                        // Logout runs as a coroutine on the screen's scope.
                        GroupRow(Icons.AutoMirrored.Filled.Logout, s.logout, titleColor = P.bad, tint = P.bad, iconBg = P.bad.copy(alpha = 0.14f),
                            onClick = { scope.launch { profileLogout(app) } })
                    }
                }
            }
        }
        // Placed after the column inside the Box, so snackbars draw above the content at the
        // bottom edge.
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // The sheet opens only once a user is loaded; its name and email start as copies of the user's
    // values and are remembered only while the sheet is shown, so reopening it starts from the
    // current values.
    if (editing) user?.let { u ->
        val name = remember { mutableStateOf(u.name) }
        val email = remember { mutableStateOf(u.email) }
        // The third element of each triple is the API field name that the server's error map uses,
        // so errors land under the right field.
        ProfileSheet(m.profileEdit, LocalSec2.current.save, { editing = false }, listOf(
            Triple(m.name, name, "name"), Triple(m.email, email, "email"),
        )) { busy, errs, common ->
            saveProfileEdit({ home.load(); profileSay(scope, snack, m.saved) }, { editing = false }, s, busy, errs, common, name, email)
        }
    }
    // The three password fields start empty each time the sheet opens, because their remembered
    // state is dropped when it closes.
    if (changingPassword) {
        val cur = remember { mutableStateOf("") }
        val new = remember { mutableStateOf("") }
        val again = remember { mutableStateOf("") }
        // secret masks the input and asks for a password keyboard; the rule hint is shown under
        // the fields.
        ProfileSheet(m.password, m.password, { changingPassword = false }, listOf(
            Triple(m.passCurrent, cur, "current_password"), Triple(m.passNew, new, "new_password"),
            Triple(m.passConfirm, again, "new_password_confirm"),
        ), hint = m.passRule, secret = true) { busy, errs, common ->
            savePassword({ profileSay(scope, snack, m.passChanged) }, { changingPassword = false }, s, busy, errs, common, cur, new, again)
        }
    }
}

/**
 * A form in a sheet: one field per (label, value, API field name), each with the server's error for
 * its field under it, the common error under them, and [save] run on confirm.
 */
@Composable
private fun ProfileSheet(
    title: String,
    confirm: String,
    onDismiss: () -> Unit,
    fields: List<Triple<String, MutableState<String>, String>>,
    hint: String? = null,
    secret: Boolean = false,
    save: suspend (MutableState<Boolean>, MutableState<Map<String, String>>, MutableState<String?>) -> Unit,
) {
    // The sheet's save runs on this scope, so it is cancelled if the sheet leaves composition.
    val scope = rememberCoroutineScope()
    // busy disables the confirm button while the save function runs, so a second tap does not send
    // twice.
    val busy = remember { mutableStateOf(false) }
    // Server errors keyed by API field name, e.g. "email" to a message shown under the email
    // field.
    val errs = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val common = remember { mutableStateOf<String?>(null) }
    // save gets the three states and is expected to set busy, errs and common itself.
    Sheet(title, confirm, !busy.value, onDismiss, { scope.launch { save(busy, errs, common) } }) {
        // Each field reads its error from errs by its API key; a field with no entry shows no
        // error.
        fields.forEach { (label, value, key) ->
            val e = errs.value[key]
            OutlinedTextField(
                value.value, { value.value = it }, Modifier.fillMaxWidth(), label = { Text(label) },
                isError = e != null, supportingText = e?.let { { Text(it) } }, singleLine = true,
                visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else KeyboardType.Text),
            )
        }
        hint?.let { Text(it, color = P.muted, style = Ds.caption) }
        // An error not tied to any field, drawn under all fields in the bad colour.
        common.value?.let { Text(it, color = P.bad, style = Ds.body) }
    }
}
