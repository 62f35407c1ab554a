/*
 * Provides the in-app update UI: two localized string sets chosen by language code, a gate that
 * checks for an update when composed, a settings row for a manual check, and the update dialog
 * itself. Shared state comes from Updater: the dialog is shown while available holds an
 * UpdateInfo, and progress drives the download display. Inside the dialog, remembered state moves
 * from download to install. If Updater.canInstall is false, it first asks for install permission,
 * then retries the install when the screen resumes.
 */
package uz.cstop.panel.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import java.io.File
import uz.cstop.panel.BuildConfig
import uz.cstop.panel.data.UpdateInfo
import uz.cstop.panel.data.Updater

/** Диалог скачивания/установки и строка «Проверить обновления». */

val UPD_RU = UpdS(
    title = { "Доступна версия $it" },
    mandatory = "Эта версия нужна для работы: без неё приложение не сможет связаться с кабинетом.",
    notes = "Что нового",
    update = { "Обновить · $it" },
    later = "Позже",
    downloading = { "Скачивание… $it%" },
    permission = "Разрешите приложению устанавливать обновления — Android спросит это один раз.",
    permissionBtn = "Разрешить",
    install = "Установить",
    failed = "Не удалось скачать обновление. Проверьте интернет и попробуйте ещё раз.",
    badFile = "Файл обновления не прошёл проверку и удалён. Попробуйте позже.",
    check = "Проверить обновления",
    current = { "Установлена версия $it" },
    latest = "У вас последняя версия",
)

/**
 * Mirrors UPD_RU field for field; the lambdas receive a version name, a size string or a percent
 * number.
 */
val UPD_UZ = UpdS(
    title = { "$it versiyasi mavjud" },
    mandatory = "Bu versiya ishlash uchun kerak: busiz ilova kabinet bilan bog‘lana olmaydi.",
    notes = "Nima yangi",
    update = { "Yangilash · $it" },
    later = "Keyinroq",
    downloading = { "Yuklanmoqda… $it%" },
    permission = "Ilovaga yangilanishlarni o‘rnatishga ruxsat bering — Android buni bir marta so‘raydi.",
    permissionBtn = "Ruxsat berish",
    install = "O‘rnatish",
    failed = "Yangilanishni yuklab bo‘lmadi. Internetni tekshirib, qayta urinib ko‘ring.",
    badFile = "Yangilanish fayli tekshiruvdan o‘tmadi va o‘chirildi. Keyinroq urinib ko‘ring.",
    check = "Yangilanishlarni tekshirish",
    current = { "O‘rnatilgan versiya $it" },
    latest = "Sizda eng so‘nggi versiya",
)

/**
 * Any code other than exactly "uz", including an empty or unknown one, falls back to the Russian
 * set.
 */
fun updFor(lang: String): UpdS = if (lang == "uz") UPD_UZ else UPD_RU

/** [UpdateDialog] монтируется лишь когда сервис нашёл обновление. */
@Composable
fun UpdateGate(lang: String) {
    // Returns before collecting or launching anything, so with updates disabled no automatic check
    // runs.
    if (!Updater.enabled) return
    val ctx = LocalContext.current
    val info by Updater.available.collectAsState()
    // Keyed on Unit, so the check runs once each time the gate enters composition, not on every
    // recomposition; its result arrives through Updater.available, not as a return value.
    LaunchedEffect(Unit) { Updater.check(ctx) }
    // When available turns null the dialog leaves composition, and its remembered file, permission
    // and error state is discarded with it.
    info?.let { UpdateDialog(it, lang) }
}

/** Карточка «Обновления» для настроек; без [Updater.enabled] не показывается. */
@Composable
fun UpdateRow(lang: String, say: (String) -> Unit) {
    if (!Updater.enabled) return
    val u = updFor(lang)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // «Ничего нового» уходит только в say(); диалог есть лишь при наличии.
    var busy by remember { mutableStateOf(false) }

    Group {
        GroupRow(
            icon = Icons.Default.SystemUpdate,
            title = u.check,
            subtitle = u.current(BuildConfig.VERSION_NAME),
            onClick = if (busy) null else {
                {
                    // Set before launching so the recomposed row gets a null onClick and a second
                    // tap cannot start a parallel check.
                    busy = true
                    scope.launch {
                        val found = Updater.check(ctx, user = true)
                        busy = false
                        // Only the null result is reported here, as a message through say; a found
                        // update is not displayed by this row.
                        if (found == null) say(u.latest)
                    }
                }
            },
        )
    }
}

@Composable
fun UpdateDialog(info: UpdateInfo, lang: String) {
    val u = updFor(lang)
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val progress by Updater.progress.collectAsState()

    // Non-null only after a successful download; it switches the confirm button to Install and
    // starts the resume effect below.
    var file by remember { mutableStateOf<java.io.File?>(null) }
    var needPerm by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Вернулись из системных настроек с разрешением — ставим сразу, второй раз не тапаем.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on file, so nothing runs until a download finishes. repeatOnLifecycle reruns the block
    // every time the screen reaches RESUMED, for example on return from system settings.
    LaunchedEffect(file) {
        val f = file ?: return@LaunchedEffect
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // The needPerm check keeps later resumes from re-launching the installer, because
            // installOrAsk clears the flag once it installs.
            if (needPerm && Updater.canInstall(ctx)) {
                installOrAsk(ctx, { needPerm = it }, f)
            }
        }
    }

    // Bytes become mebibytes with one decimal and a comma separator: 5,767,168 / 1,048,576 = 5.5,
    // giving "5,5 МБ". A size of zero or less gives an empty string, and the button then reads
    // Install.
    val size = if (info.size > 0)
        "%.1f МБ".format(info.size / 1_048_576.0).replace('.', ',') else ""

    AlertDialog(
        // Обязательное обновление нечем закрыть.
        onDismissRequest = { if (!info.mandatory && progress == null) Updater.skip(ctx, info) },
        containerColor = P.card,
        properties = DialogProperties(dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = false),
        icon = { Icon(Icons.Default.SystemUpdate, contentDescription = null, tint = P.acc) },
        title = { Text(u.title(info.versionName), color = P.ink) },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 360.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
                if (info.mandatory) Banner(u.mandatory, P.warn)

                info.notes(lang).takeIf { it.isNotBlank() }?.let {
                    Label(u.notes)
                    Text(it, color = P.ink, style = Ds.body)
                }

                // A null progress means no download is running. p is treated as a 0–1 fraction:
                // 0.456 shows 45%.
                progress?.let { p ->
                    Text(u.downloading((p * 100).toInt()), color = P.muted,
                        style = Ds.caption)
                    LinearProgressIndicator(
                        progress = { p },
                        modifier = Modifier.fillMaxWidth(),
                        color = P.acc,
                        trackColor = P.line,
                    )
                }

                if (needPerm) {
                    Text(u.permission, color = P.warn, style = Ds.body)
                }
                error?.let { Text(it, color = P.bad, style = Ds.body) }
            }
        },
        confirmButton = {
            val f = file
            when {
                // No confirm button is shown during a download, so a second download cannot be
                // started.
                progress != null -> Unit
                // This only opens the permission request; the actual install follows from the
                // resume effect once canInstall turns true.
                needPerm -> TextButton(onClick = { Updater.askInstallPermission(ctx) }) {
                    Text(u.permissionBtn)
                }
                f != null -> TextButton(onClick = {
                    installOrAsk(ctx, { needPerm = it }, f)
                }) { Text(u.install) }
                else -> TextButton(onClick = {
                    error = null
                    scope.launch {
                        // SecurityException is a subclass of Exception, so it must be caught first
                        // to get the bad-file message.
                        try {
                            val downloaded = Updater.download(ctx, info)
                            // Assigned before installOrAsk so that, if permission is missing, the
                            // resume effect is already watching this file.
                            file = downloaded
                            installOrAsk(ctx, { needPerm = it }, downloaded)
                        } catch (e: SecurityException) {
                            // Файл не прошёл проверку.
                            error = u.badFile
                        } catch (e: Exception) {
                            error = u.failed
                        }
                    }
                }) { Text(if (size.isNotEmpty()) u.update(size) else u.install) }
            }
        },
        dismissButton = {
            if (!info.mandatory && progress == null) {
                TextButton(onClick = { Updater.skip(ctx, info) }) {
                    Text(u.later, color = P.muted)
                }
            }
        },
    )
}

/**
 * Either starts the install and clears the permission flag, or sets the flag so the dialog shows
 * the permission text and button.
 */
private fun installOrAsk(context: Context,
                         setPermission: (Boolean) -> Unit, apk: java.io.File) {
    if (Updater.canInstall(context)) {
        setPermission(false)
        Updater.install(context, apk)
    } else {
        setPermission(true)
    }
}
