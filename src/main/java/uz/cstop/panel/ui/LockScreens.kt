/*
 * Compose screens for a four-digit PIN lock: PinPad collects digits and hands each complete code
 * to a callback, while LockScreen and PinSetupScreen decide what that code means. LockScreen
 * checks the code with lock.unlock and offers a biometric prompt, a fingerprint key and a logout
 * confirmation. PinSetupScreen walks through steps: current PIN when changing, choose, then
 * repeat, and may ask about biometrics before calling lock.setPin. Both screens count wrong
 * entries in an integer they pass to PinPad as shake. Each change of that counter clears the dots,
 * vibrates and plays the shake animation.
 */
package uz.cstop.panel.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.AppLock

/**
 * Фирменный цифровой пин-коврик в палитре панели.
 *
 * Слот [bottomLeft] (в [LockScreen] — биометрия, в [PinSetupScreen] не
 * используется) занимает левую ячейку нижней строки, [footer] — место под
 * клавиатурой.
 */
@Composable
fun PinPad(
    title: String,
    subtitle: String?,
    error: String?,
    shake: Int,
    onComplete: (String) -> Unit,
    bottomLeft: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
) {
    // Entered digits. The string never exceeds four characters, because press stops appending at
    // four and clears on completion.
    val pin = remember { mutableStateOf("") }
    val haptics = LocalHapticFeedback.current
    // Horizontal offset of the dot row in pixels. It is read only inside the offset lambda below.
    val shakeX = remember { Animatable(0f) }
    // Keyed on the counter, so each increment restarts this effect and cancels an unfinished
    // shake. The initial value 0 is skipped so the screen does not shake when first shown.
    LaunchedEffect(shake) {
        if (shake == 0) return@LaunchedEffect
        // Emptying the dots also lets the error border on the dots appear, since that border needs
        // an empty pin.
        pin.value = ""
        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
        // Six 45 ms steps of shrinking amplitude take about 270 ms in total. The last target is 0,
        // so the row ends in place.
        listOf(18f, -16f, 12f, -8f, 4f, 0f).forEach { shakeX.animateTo(it, tween(45)) }
    }

    // Ignores taps once four digits are held. The fourth digit both fills the last dot and
    // completes the code.
    fun press(c: Char) {
        if (pin.value.length < 4) {
            pin.value += c
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            if (pin.value.length == 4) {
                val code = pin.value
                // The field is cleared before the callback runs. The next entry then starts empty
                // even if the caller switches step or title instead of shaking.
                pin.value = ""
                onComplete(code)
            }
        }
    }
    Column(
        Modifier
            .fillMaxSize()
            .background(P.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The two weighted spacers split leftover height 0.6 to 0.4, above the logo and above the
        // keypad.
        Spacer(Modifier.weight(0.6f))
        Image(
            painter = painterResource(R.drawable.logo_wordmark),
            contentDescription = "Northwind",
            modifier = Modifier.height(30.dp),
        )
        Spacer(Modifier.height(28.dp))
        Text(
            title,
            color = P.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        if (subtitle != null) {
            Text(
                subtitle,
                color = P.muted,
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Spacer(Modifier.height(26.dp))
        // The lambda form of offset reads shakeX during placement, so each animation frame moves
        // the row without recomposing it.
        Row(
            Modifier.offset { IntOffset(shakeX.value.roundToInt(), 0) },
            horizontalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Dot i is filled when i < length. For example, two typed digits fill dots 0 and 1.
            repeat(4) { i ->
                val filled = i < pin.value.length
                // The red border shows only while an error is set and nothing is typed. It
                // disappears with the first digit of the next attempt.
                Box(
                    Modifier
                        .size(12.dp)
                        .background(if (filled) P.acc else P.card2, CircleShape)
                        .border(
                            1.dp,
                            if (error != null && pin.value.isEmpty()) P.bad
                            else if (filled) P.acc else Color.Transparent,
                            CircleShape,
                        ),
                )
            }
        }
        // Высота ошибки фикс (а не по наличию) — иначе появление/исчезновение
        // текста двигает keypad под пальцем в момент ввода.
        Box(Modifier.height(44.dp), contentAlignment = Alignment.Center) {
            if (error != null) {
                Text(
                    error,
                    color = P.bad,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
        // This spacer takes the remaining 0.4 share of free height, pushing the keypad toward the
        // bottom.
        Spacer(Modifier.weight(0.4f))
        // The keypad is capped at 320 dp wide. Rows use fillMaxWidth with weight 1 keys, so the
        // three columns stay equal.
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(Ds.s2),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each character of the row string becomes a key that passes that same character to
            // press.
            listOf("123", "456", "789").forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Ds.s2),
                ) {
                    row.forEach { d -> Key(d.toString(), Modifier.weight(1f)) { press(d) } }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
                // This cell keeps weight 1 and 64 dp height even when bottomLeft is null. The 0
                // key therefore stays in the middle column.
                Box(Modifier.weight(1f).height(64.dp), contentAlignment = Alignment.Center) { bottomLeft?.invoke() }
                Key("0", Modifier.weight(1f)) { press('0') }
                // The weight modifier replaces IconKey's default 96 dp width. Backspace does
                // nothing on an empty field.
                IconKey(
                    Icons.AutoMirrored.Filled.Backspace,
                    modifier = Modifier.weight(1f),
                ) { if (pin.value.isNotEmpty()) pin.value = pin.value.dropLast(1) }
            }
        }
        Spacer(Modifier.height(12.dp))
        // Fixed height, as with the error box, so a screen without a footer lays out the keypad at
        // the same place.
        Box(Modifier.height(44.dp), contentAlignment = Alignment.Center) {
            footer?.invoke()
        }
    }
}

/**
 * Кнопка коврика: по нажатию fade'ится в `card2` и обратно при отпускании.
 */
@Composable
private fun PadKey(modifier: Modifier, onClick: () -> Unit, content: @Composable () -> Unit) {
    // A private interaction source gives the press state. Because indication is null, the animated
    // background is the only press feedback.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The fill fades in quickly in 60 ms and fades out more slowly in 220 ms.
    val bg by animateColorAsState(
        if (pressed) P.card2 else Color.Transparent,
        tween(if (pressed) 60 else 220),
        label = "key",
    )
    // Clip comes before background, so the pressed fill takes the rControl shape.
    Box(
        modifier
            .height(64.dp)
            .clip(Ds.rControl)
            .background(bg)
            .clickable(source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

@Composable
private fun Key(text: String, modifier: Modifier, onClick: () -> Unit) =
    PadKey(modifier, onClick) {
        Text(
            text,
            color = P.ink,
            fontSize = 28.sp,
            fontWeight = FontWeight.Normal,
        )
    }

/**
 * The default 96 dp width applies only when no modifier is passed. Both callers here pass their
 * own.
 */
@Composable
private fun IconKey(
    icon: ImageVector,
    desc: String? = null,
    tint: Color = P.muted,
    modifier: Modifier = Modifier.width(96.dp),
    onClick: () -> Unit,
) = PadKey(modifier, onClick) {
    Icon(icon, desc, Modifier.size(26.dp), tint = tint)
}

/**
 * Экран блокировки: пинпад + биометрия (если включена и доступна) +
 * «забыли пин» с подтверждением выхода.
 */
@Composable
fun LockScreen() {
    val t = LocalStrings.current
    val ctx = LocalContext.current
    val lock = App.instance.lock
    val scope = rememberCoroutineScope()

    var error by remember { mutableStateOf<String?>(null) }
    var pinAttempts by remember { mutableIntStateOf(0) }
    var confirmLogout by remember { mutableStateOf(false) }

    // False when biometrics are switched off in the lock settings or Bio.available reports no
    // support. It is recomputed on every recomposition.
    val canBio = lock.biometricEnabled && Bio.available(ctx)

    // Runs once when the screen enters composition, so the biometric prompt opens automatically a
    // single time.
    LaunchedEffect(Unit) {
        if (canBio) Bio.prompt(ctx, t) { lock.unlockBiometric() }
    }

    // Maps the unlock result onto screen state. Wrong shows the remaining count r.left and bumps
    // the shake counter, and SignedOut flags the session as expired.
    fun submit(code: String) {
        when (val r = lock.unlock(code)) {
            is AppLock.Result.Ok -> error = null
            is AppLock.Result.Wrong -> {
                error = t.pinWrong(r.left)
                // The first wrong entry moves the counter from 0 to 1, which passes PinPad's zero
                // guard and triggers the shake.
                pinAttempts++
            }
            // Замок вышел из аккаунта — помечаем сессию истёкшей.
            is AppLock.Result.SignedOut -> App.instance.session.expired.value = true
        }
    }

    PinPad(
        title = t.pinEnter,
        subtitle = null,
        error = error,
        shake = pinAttempts,
        onComplete = ::submit,
        bottomLeft = if (canBio) {
            {
                // Fills its cell and reopens the same prompt, for example after the automatic
                // prompt was dismissed.
                IconKey(
                    Icons.Default.Fingerprint,
                    t.bioToggle,
                    P.acc,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Bio.prompt(ctx, t) { lock.unlockBiometric() }
                }
            }
        } else {
            null
        },
        footer = {
            TextButton(onClick = { confirmLogout = true }) {
                Text(t.pinForgot, color = P.acc)
            }
        },
    )

    if (confirmLogout) {
        // Confirming closes the dialog first, then runs the suspending logoutFromLockScreen in the
        // screen's coroutine scope.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            containerColor = P.card,
            text = { Text(t.pinForgotConfirm, color = P.ink) },
            confirmButton = {
                TextButton(onClick = {
                    confirmLogout = false
                    scope.launch { logoutFromLockScreen() }
                }) { Text(t.logout) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLogout = false }) { Text(t.cancel) }
            },
        )
    }
}

/**
 * Установка (или смена) пина через тот же пинпад: новый пин вводится дважды
 * ("выбери пин", затем "повтори"), потом — если совпал, это первичная установка
 * и телефон умеет биометрию — вопрос "включить?".
 *
 * @param change  true — экран смены (шаг 0 = текущий пин), false — первичная
 *   установка (шаг 0 пропускается, сразу выбор).
 */
@Composable
fun PinSetupScreen(change: Boolean = false, onDone: () -> Unit, onCancel: (() -> Unit)? = null) {
    val t = LocalStrings.current
    val ctx = LocalContext.current
    val lock = App.instance.lock

    // Step 0 checks the current PIN (change mode only), step 1 chooses a new one and step 2
    // repeats it. The title is chosen from the step.
    var step by remember { mutableIntStateOf(if (change) 0 else 1) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the step-1 entry until the repeat is compared against it.
    var first by remember { mutableStateOf("") }
    var attempts by remember { mutableIntStateOf(0) }
    // When non-null, holds the confirmed PIN while the biometric dialog is open. Nothing is saved
    // until the user answers.
    var askBio by remember { mutableStateOf<String?>(null) }

    val title = when (step) {
        0 -> t.pinCurrent
        1 -> t.pinCreate
        else -> t.pinRepeat
    }

    PinPad(
        title = title,
        subtitle = if (step == 1) t.pinCreateHint else null,
        error = error,
        shake = attempts,
        onComplete = { code ->
            when (step) {
                // The current PIN is verified through lock.unlock, so the same Wrong and SignedOut
                // results as on the lock screen can occur here.
                0 -> when (val r = lock.unlock(code)) {
                    // PIN верный — теперь разрешаем выбирать новый
                    is AppLock.Result.Ok -> {
                        step = 1
                        error = null
                    }
                    is AppLock.Result.Wrong -> {
                        error = t.pinWrong(r.left)
                        attempts++
                    }
                    is AppLock.Result.SignedOut -> App.instance.session.expired.value = true
                }
                // Any four-digit entry is accepted as the candidate, and the screen moves on to
                // the repeat step.
                1 -> {
                    first = code
                    step = 2
                    error = null
                }
                else -> {
                    if (code == first) {
                        error = null
                        // Only first-time setup on a device where Bio.available is true opens the
                        // biometric question.
                        val canBio = !change && Bio.available(ctx)
                        if (canBio) {
                            // только при первичной установке спрашиваем про
                            // биометрию; при смене она наследуется из
                            // текущей настройки
                            askBio = code
                        } else {
                            // A change keeps the current biometricEnabled value. First-time setup
                            // without biometric support saves false.
                            lock.setPin(code, if (change) lock.biometricEnabled else false)
                            onDone()
                        }
                    } else {
                        // промах при повторном вводе — снова с шага 1,
                        // первый ввод сбрасывается
                        error = t.pinMismatch
                        // For example, choosing 1234 and repeating 1243 returns to step 1 with
                        // first cleared and shakes the dots.
                        step = 1
                        first = ""
                        attempts++
                    }
                }
            }
        },
        footer = onCancel?.let {
            {
                // The cancel button appears only when onCancel is given. Otherwise the footer slot
                // stays as an empty 44 dp box.
                TextButton(onClick = it) { Text(t.cancel, color = P.muted) }
            }
        },
    )

    // The empty onDismissRequest means tapping outside or pressing back does not close the dialog;
    // one of the two buttons must be chosen.
    askBio?.let { code ->
        AlertDialog(
            onDismissRequest = {},
            containerColor = P.card,
            icon = { Icon(Icons.Default.Fingerprint, contentDescription = null, tint = P.acc) },
            title = { Text(t.bioAsk, color = P.ink) },
            text = { Text(t.bioAskHint, color = P.muted) },
            confirmButton = {
                TextButton(onClick = {
                    Bio.prompt(ctx, t) {
                        // Saving with biometrics happens only inside the callback passed to
                        // Bio.prompt. Until that callback runs, the dialog stays open and nothing
                        // is stored.
                        askBio = null
                        lock.setPin(code, true)
                        onDone()
                    }
                }) { Text(t.yes) }
            },
            dismissButton = {
                TextButton(onClick = {
                    askBio = null
                    lock.setPin(code, false)
                    onDone()
                }) { Text(t.no) }
            },
        )
    }
}
