/*
 * Full-screen error page that shows the given message after a fixed label, with one button that
 * calls onBack and leaves the navigation to the caller.
 */
package ru.privavel.shieldsky.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privavel.shieldsky.ui.theme.Blue40
import ru.privavel.shieldsky.ui.theme.Error80
import ru.privavel.shieldsky.ui.theme.Graphite10
import ru.privavel.shieldsky.ui.theme.GraphiteVariant90

@Composable
fun ErrorScreen(message: String, onBack: () -> Unit) {
    // spacedBy with CenterVertically puts a 20 dp gap between the text and the button and centres
    // the pair as one group in the height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Graphite10)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The message is shown verbatim, so whatever text the caller passes, even an empty one,
        // appears after the label.
        Text(
            text = "Ошибка: $message",
            color = Error80,
            style = MaterialTheme.typography.bodyLarge
        )
        Button(
            onClick = onBack,
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Blue40,
                contentColor = GraphiteVariant90
            )
        ) {
            // AppTest clicks this exact label to return to Init, so the tests must change if it is
            // renamed.
            Text(text = "Назад")
        }
    }
}
