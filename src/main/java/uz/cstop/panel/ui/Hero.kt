/*
 * Compose pieces for dashboard screens: a faint background pattern, a header card, an empty-state
 * column, a clickable image tile and an icon action. SectionHero layers the pattern under its text
 * and picture by calling GridGlow, which passes only the modifier on to SitePattern. Styling
 * values come from P and Ds. No composable here keeps state, and every click goes straight to the
 * caller's lambda.
 */
package uz.cstop.panel.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import uz.cstop.panel.R

/**
 * The image is decorative, with a null content description. ContentScale.Crop fills whatever
 * bounds the modifier gives, cutting off overflow instead of stretching the drawable.
 */
@Composable
fun SitePattern(
    modifier: Modifier,
) {
    // The SrcIn tint with White recolours every drawn pixel white while keeping the drawable's own
    // alpha shape. Alpha 0.07 then leaves it at 7% opacity, so it reads as a faint texture
    // whatever colours the drawable has.
    Image(
        painter = painterResource(R.drawable.login_pattern),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
        alpha = 0.07f,
        colorFilter = ColorFilter.tint(Color.White, BlendMode.SrcIn),
    )
}

/** Draws the site pattern; [color] is currently not used. */
@Composable
fun GridGlow(
    modifier: Modifier,
    color: Color = P.acc,
) {
    SitePattern(modifier)
}

/** Rounded card with background pattern, cover image, label, eyebrow, title and description. */
@Composable
fun SectionHero(
    title: String,
    description: String? = null,
    @DrawableRes imageRes: Int,
    eyebrow: String? = null,
    label: String? = null,
    color: Color = P.acc,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(Ds.rSheet)
            .background(P.card)
            .border(1.dp, P.line, Ds.rSheet),
    ) {
        // matchParentSize takes the Box's size only after the Column is measured, so the pattern
        // never makes the card taller than its content. Being first, it draws beneath the Column.
        GridGlow(Modifier.matchParentSize(), color)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(Ds.s4),
            verticalArrangement = Arrangement.spacedBy(Ds.s3),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column all the width left after the spacer and the
                // fixed 104x89 dp image. Long titles therefore wrap instead of pushing the image
                // off the card.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(Ds.s1)) {
                    if (label != null) Label(label)
                    if (eyebrow != null) {
                        Text(eyebrow, color = P.ink, style = Ds.display,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // With an eyebrow, the eyebrow becomes the one-line display headline and the
                    // title drops to muted body text. Without one, the title is the headline in
                    // h1. For example, eyebrow "Hi" and title "Orders" show "Hi" large and
                    // "Orders" small and muted.
                    Text(title,
                        color = if (eyebrow != null) P.muted else P.ink,
                        style = if (eyebrow != null) Ds.body else Ds.h1)
                    if (description != null) {
                        Text(description, color = P.muted, style = Ds.body)
                    }
                }
                Spacer(Modifier.width(Ds.s2))
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = null,
                    modifier = Modifier.size(104.dp, 89.dp),
                )
            }
            // Extra content runs in the outer Column's scope, so it sits below the header row with
            // the same s3 spacing. When content is null, nothing is added.
            content?.invoke(this)
        }
    }
}

/** Centered illustration with title, optional hint and optional action button. */
@Composable
fun EmptyState(
    @DrawableRes imageRes: Int,
    title: String,
    description: String? = null,
    actionLabel: String? = null,
    icon: ImageVector? = null,
    onAction: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = Ds.s4, vertical = Ds.s6),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(Ds.s3),
    ) {
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier.size(140.dp, 120.dp),
        )
        Text(title, color = P.ink, style = Ds.h2, textAlign = TextAlign.Center)
        if (description != null) {
            Text(description, color = P.muted, style = Ds.body,
                textAlign = TextAlign.Center)
        }
        // The button appears only when both a label and a callback are given. A label without
        // onAction shows no button, and icon has no effect on its own.
        if (actionLabel != null && onAction != null) {
            Btn(actionLabel, BtnKind.Primary, icon, onClick = onAction)
        }
    }
}

/** Clickable card with image, optional tag, title and subtitle. */
@Composable
fun FeatureTile(
    @DrawableRes imageRes: Int,
    title: String,
    subtitle: String?,
    modifier: Modifier = Modifier,
    tag: String? = null,
    onClick: () -> Unit,
) {
    // The caller's modifier comes first, so its size applies outside the clip. Clipping before
    // clickable keeps the ripple inside the rounded shape.
    Box(
        modifier
            .clip(Ds.rCard)
            .background(P.card)
            .border(1.dp, P.line, Ds.rCard)
            .clickable(onClick = onClick),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(Ds.s4),
            verticalArrangement = Arrangement.spacedBy(Ds.s1),
        ) {
            Row(verticalAlignment = Alignment.Top) {
                Image(
                    painter = painterResource(imageRes),
                    contentDescription = null,
                    modifier = Modifier.size(64.dp, 55.dp),
                )
                // This weighted spacer pushes the tag to the right edge while the image stays on
                // the left.
                Spacer(Modifier.weight(1f))
                if (tag != null) Tag(tag, P.acc)
            }
            Spacer(Modifier.height(Ds.s1))
            Text(title, color = P.ink,
                style = Ds.title.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A null subtitle becomes an empty string, and minLines = 2 keeps every tile two
            // caption lines tall, so tiles side by side line up.
            Text(subtitle ?: "", color = P.muted, style = Ds.caption,
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** Tinted icon tile with a label below. */
@Composable
fun QuickAction(
    icon: ImageVector,
    label: String,
    modifier: Modifier = Modifier,
    color: Color = P.acc,
    onClick: () -> Unit,
) {
    // Clipping before clickable rounds the ripple. Padding placed after clickable lies inside the
    // touch area.
    Column(
        modifier
            .clip(Ds.rControl)
            .clickable(onClick = onClick)
            .padding(vertical = Ds.s2),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The tile background is the icon colour at 14% alpha, so the full-strength icon stands
        // out against a pale version of its own colour.
        Box(
            Modifier
                .size(48.dp)
                .clip(Ds.rControl)
                .background(color.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, null, Modifier.size(24.dp), tint = color)
        }
        Text(
            label,
            color = P.ink,
            style = Ds.caption,
            textAlign = TextAlign.Center,
            maxLines = 2,
        )
    }
}
