/*
 * Holds stateless composable lambdas as fixed values in one object, so every caller shares a
 * single instance of each.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import uz.cstop.panel.R

/**
 * Stateless composable lambdas used by the web screens.
 */
object WebScreensComposables {

    internal val mysiteTitleLambda: @Composable () -> Unit = { Text("mysite.uz") }

    /**
     * Draws a single SkLine, passing 0.4f and 22.dp unchanged.
     */
    internal val skeletonLineLambda: @Composable () -> Unit = {
        SkLine(0.4f, 22.dp)
    }

    /**
     * The RowScope receiver lets this fill Row-based slots, such as a Material 3 Button's content.
     */
    internal val okButtonLambda: @Composable RowScope.() -> Unit = { Text("OK") }

    /**
     * A null contentDescription makes accessibility services skip the image.
     */
    internal val doneIllustrationLambda: @Composable () -> Unit = {
        Image(
            painter = painterResource(R.drawable.ill_done),
            contentDescription = null,
            modifier = Modifier.size(width = 84.dp, height = 72.dp),
        )
    }
}
