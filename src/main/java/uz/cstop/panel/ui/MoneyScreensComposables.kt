/*
 * Keeps reusable Compose content as lambdas on a single object, so each use reads the same
 * instance. The ColumnScope card bodies are made of SkLine calls and run inside SkCard. Each
 * skeleton lambda stacks those cards in a column padded by Ds.s4 and spaced by Ds.s3, giving
 * loading placeholders for money screens.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import uz.cstop.panel.R

/** Compose content lambdalari (stabil xotira maydonida). */
internal object MoneyScreensComposables {
    /**
     * The ColumnScope receiver is what lets this be called inside SkCard's content block; the
     * short 30% line sits above a tall 60% one.
     */
    internal val labelValueCardContent: @Composable ColumnScope.() -> Unit = {
        SkLine(
            widthFraction = 0.3f,
            height = 10.dp,
        )
        SkLine(
            widthFraction = 0.6f,
            height = 28.dp,
        )
    }

    internal val labelValueSkeleton: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(Ds.s4),
            verticalArrangement = Arrangement.spacedBy(Ds.s3),
        ) {
            SkCard { labelValueCardContent() }
            // SkGroup gets count 3 to follow the single label/value card.
            SkGroup(count = 3,)
        }
    }

    /**
     * Line widths of 60%, 90% and 30% give three rows of different lengths.
     */
    internal val threeLineCardContent: @Composable ColumnScope.() -> Unit = {
        SkLine(
            widthFraction = 0.6f,
            height = 16.dp,
        )
        SkLine(
            widthFraction = 0.9f,
            height = 12.dp,
        )
        SkLine(
            widthFraction = 0.3f,
            height = 18.dp,
        )
    }

    internal val threeCardSkeleton: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(Ds.s4),
            verticalArrangement = Arrangement.spacedBy(Ds.s3),
        ) {
            // Three identical cards, separated by the column's Ds.s3 spacing.
            repeat(3, { _ ->
                SkCard { threeLineCardContent() }
            },)
        }
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    internal val okButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = "OK",
        )
    }

    /**
     * A null contentDescription marks the image as decorative for accessibility services.
     */
    internal val doneImage: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ill_done),
            contentDescription = null,
            modifier = Modifier.height(72.dp),
        )
    }

    internal val twoLineCardContent: @Composable ColumnScope.() -> Unit = {
        SkLine(
            widthFraction = 0.6f,
            height = 16.dp,
        )
        SkLine(
            widthFraction = 0.8f,
            height = 20.dp,
        )
    }

    /**
     * Same padded column as the other skeletons, but with two two-line cards.
     */
    internal val twoCardSkeleton: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Column(
            modifier = Modifier.padding(Ds.s4),
            verticalArrangement = Arrangement.spacedBy(Ds.s3),
        ) {
            repeat(2, { _ ->
                SkCard { twoLineCardContent() }
            },)
        }
    }
}
