/*
 * Draws the sign-in screen: a layered image backdrop, a language switcher, a logo block, and a
 * two-tab body in which tab 0 holds the login form and tab 1 sends the user to the website to
 * register. Form text and tab choice live in local Compose state. Busy, error and lockout state
 * come from the LoginVM flows, and language and expiry come from App.instance.session. A submit
 * goes through doLogin, which checks the fields locally before handing them to vm.login. A lockout
 * deadline from the view model drives a once-a-second countdown that disables the sign-in button,
 * and Field gives both inputs the same shape and colors.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import uz.cstop.panel.App
import uz.cstop.panel.R

/**
 * Both addresses are used only through openExternal, from the clickable recovery text and the
 * register button below.
 */
private const val SITE_RECOVERY = "https://panel.example/account/recovery"
private const val SITE_REGISTER = "https://panel.example/account/register"

@Composable
fun LoginScreen(onSignedIn: () -> Unit) {
    val t = LocalStrings.current
    val ctx = LocalContext.current
    // viewModel() scopes LoginVM to the nearest ViewModelStoreOwner, so its busy, error and
    // blockedUntil flows outlive recomposition and configuration changes, unlike the
    // remember-based fields below.
    val vm: LoginVM = viewModel()
    val session = App.instance.session
    val appLang by session.lang.collectAsState()
    val expired by session.expired.collectAsState()
    val busy by vm.busy.collectAsState()
    val err by vm.error.collectAsState()
    val blockedUntil by vm.blockedUntil.collectAsState()

    var idx by rememberSaveable { mutableIntStateOf(0) }   // 0 = Login, 1 = Register
    var login by rememberSaveable { mutableStateOf("") }
    // login uses rememberSaveable and survives recreation. pass and showPass use plain remember
    // and are never written to saved state, so after a configuration change they come back empty
    // and hidden.
    var pass by remember { mutableStateOf("") }
    var showPass by remember { mutableStateOf(false) }
    // Holds only the client-side validation message. It is cleared on each accepted submit and,
    // when set, is shown instead of the view model's error.
    var localErr by remember { mutableStateOf<String?>(null) }

    // Countdown tick for the sign-in lockout
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on blockedUntil, so a new deadline cancels and restarts the loop. It refreshes now
    // once a second until the deadline passes, and the assignment after the loop makes sure now
    // reaches blockedUntil so isBlocked turns false. With a deadline already past, such as 0, the
    // loop body never runs and only that final update happens.
    LaunchedEffect(blockedUntil) {
        while (System.currentTimeMillis() < blockedUntil) {
            now = System.currentTimeMillis(); delay(1000)
        }
        now = System.currentTimeMillis()
    }
    // Integer division floors the remaining milliseconds: 4500 ms left gives 4, and 800 ms left
    // gives 0. coerceAtLeast keeps the value from going negative once now passes the deadline.
    val remainSec = ((blockedUntil - now) / 1000).coerceAtLeast(0L)
    val isBlocked = now < blockedUntil

    // A login of only spaces counts as blank and is rejected. The password is checked with
    // isEmpty, so one made only of spaces is sent. The lockout is not checked here; both callers
    // check isBlocked first. The callback given to vm.login clears the password and then calls
    // onSignedIn.
    fun doLogin() {
        if (login.isBlank() || pass.isEmpty()) { localErr = t.fillBoth; return }
        localErr = null
        vm.login(login, pass) { pass = ""; onSignedIn() }
    }

    // Children of this Box draw in order. The pattern fills the screen, the scene image covers the
    // top 260 dp anchored to the top end, a 320 dp gradient fades to transparent downward, and the
    // scrolling content column sits over all three.
    Box(
        Modifier
            .fillMaxSize()
            .background(P.bg)
    ) {
        // ── Game backdrop ──
        Image(
            painterResource(R.drawable.login_pattern), contentDescription = null,
            modifier = Modifier.fillMaxSize().alpha(0.90f), contentScale = ContentScale.Crop
        )
        Image(
            painterResource(R.drawable.login_scene), contentDescription = null,
            modifier = Modifier.fillMaxWidth().height(260.dp).alpha(0.55f),
            contentScale = ContentScale.Crop, alignment = Alignment.TopEnd
        )
        Box(
            Modifier.fillMaxWidth().height(320.dp).background(
                Brush.verticalGradient(listOf(P.acc.copy(alpha = 0.22f), Color.Transparent))
            )
        )

        // systemBarsPadding and imePadding come before verticalScroll, so the scrollable area
        // shrinks away from the system bars and the on-screen keyboard. The password field and
        // button can then be scrolled into view while typing.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 12.dp)
        ) {
            // Top-right language switcher
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End
            ) {
                // Picking a language only calls session.setAppLanguage. The new value comes back
                // through session.lang into appLang, which is what the switch displays.
                LangSwitch(appLang) { session.setAppLanguage(it) }
            }

            // Logo lockup
            Column(
                Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 22.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painterResource(R.drawable.login_heroes), contentDescription = null,
                    modifier = Modifier.height(104.dp), contentScale = ContentScale.FillHeight
                )
                Spacer(Modifier.height(10.dp))
                Image(
                    painterResource(R.drawable.logo_wordmark), contentDescription = "Panel",
                    modifier = Modifier.height(34.dp)
                )
                Spacer(Modifier.height(6.dp))
                Text(t.loginSubtitle, color = P.muted, fontSize = 14.sp, textAlign = TextAlign.Center)
            }

            // idx selects which branch below is composed. The text link at the bottom of each
            // branch also sets it directly.
            Segmented(listOf(t.tabLogin, t.tabRegister), idx) { idx = it }
            Spacer(Modifier.height(16.dp))

            if (idx == 0) {
                // The session-ended notice disappears as soon as the view model reports an error,
                // so it never sits next to a view-model error.
                if (expired && err == null) {
                    Text(t.sessionEnded, color = P.warn, fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 10.dp))
                }
                Field(
                    value = login, onValueChange = { login = it },
                    label = t.loginField, icon = Icons.Default.Person,
                    kb = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next)
                )
                Spacer(Modifier.height(10.dp))
                // The Done key submits only while no lockout is active, matching the disabled
                // state of the button below.
                Field(
                    value = pass, onValueChange = { pass = it },
                    label = t.passwordField, icon = Icons.Default.Lock,
                    kb = KeyboardOptions(keyboardType = KeyboardType.Password, imeAction = ImeAction.Done),
                    ka = KeyboardActions(onDone = { if (!isBlocked) doLogin() }),
                    visual = if (showPass) VisualTransformation.None else PasswordVisualTransformation(),
                    trailing = {
                        IconButton(onClick = { showPass = !showPass }) {
                            Icon(
                                if (showPass) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                null, tint = P.muted
                            )
                        }
                    }
                )
                // Forgot password -> site recovery
                Text(
                    t.forgotPassword,
                    color = P.acc, fontSize = 14.sp,
                    modifier = Modifier
                        .align(Alignment.End)
                        .clickable { openExternal(ctx, SITE_RECOVERY) }
                        .padding(horizontal = 4.dp, vertical = 10.dp)
                )

                // A local validation message wins. err is passed to errorText only when localErr
                // is null, and nothing is drawn when both are null.
                val errText = localErr ?: err?.let { errorText(it, t) }
                errText?.let {
                    Text(it, color = P.bad, fontSize = 14.sp,
                        modifier = Modifier.padding(bottom = 10.dp))
                }

                // While locked, the label shows remainSec + 1, so the count never reads 0 while
                // the button is still disabled. With 4500 ms left it shows 4 + 1 = 5, and with 800
                // ms left it shows 1.
                PillButton(
                    text = if (isBlocked) "${t.signIn} (${remainSec + 1})" else t.signIn,
                    background = P.acc, foreground = Color.White,
                    enabled = !isBlocked, modifier = Modifier.fillMaxWidth(), loading = busy
                ) { doLogin() }

                // No account? -> registration tab
                Text(
                    t.noAccount,
                    color = P.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { idx = 1 }
                        .padding(vertical = 14.dp)
                )
            } else {
                // Registration happens on the website
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(P.card.copy(alpha = 0.92f), RoundedCornerShape(18.dp))
                        .border(1.dp, P.line, RoundedCornerShape(18.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        t.registerTitle, color = P.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    Text(t.registerText, color = P.muted, fontSize = 14.sp)
                    // This tab has no form. The button only hands SITE_REGISTER to openExternal,
                    // and nothing on this tab calls the view model.
                    PillButton(
                        text = t.registerOnSite,
                        icon = Icons.AutoMirrored.Filled.OpenInNew,
                        background = P.acc, foreground = Color.White,
                        modifier = Modifier.fillMaxWidth()
                    ) { openExternal(ctx, SITE_REGISTER) }
                }
                Text(
                    t.haveAccount,
                    color = P.acc, fontSize = 14.sp, textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { idx = 0 }
                        .padding(vertical = 14.dp)
                )
            }
        }
    }
}

/**
 * Single-line input shared by both login fields. label is shown as placeholder text, so it
 * disappears once the field has content. The optional trailing slot is passed straight through,
 * and the password field uses it for its visibility toggle.
 */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    icon: ImageVector,
    kb: KeyboardOptions,
    ka: KeyboardActions = KeyboardActions.Default,
    visual: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null
) {
    val shape = RoundedCornerShape(14.dp)
    // Container alpha rises from 0.90 to 0.95 on focus, and the border changes from P.line to
    // P.acc, so the focused field stands out over the backdrop.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        placeholder = { Text(label) }, leadingIcon = { Icon(icon, null, tint = P.muted) },
        trailingIcon = trailing, visualTransformation = visual,
        singleLine = true, keyboardOptions = kb, keyboardActions = ka,
        modifier = Modifier.fillMaxWidth(), shape = shape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = P.card.copy(alpha = .95f),
            unfocusedContainerColor = P.card.copy(alpha = .90f),
            focusedBorderColor = P.acc,
            unfocusedBorderColor = P.line
        )
    )
}
