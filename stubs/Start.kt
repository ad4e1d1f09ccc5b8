/*
 * The start on this host: launches the app's MainActivity under Robolectric (in place of a device) against
 * BackendStub and prints what each screen shows, its semantics tree, as the app goes from Init to Main.
 * Run with the README's start command.
 */
package ru.privavel.shieldsky.stubs

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.privavel.shieldsky.ui.MainActivity

@RunWith(AndroidJUnit4::class)
class Start {

    @get:Rule
    val rule = createEmptyComposeRule()

    private fun show(screen: String) = println("== $screen ==\n" + rule.onRoot().printToString())

    @Test
    fun start() {
        prepareHost()
        ActivityScenario.launch(MainActivity::class.java).use {
            show("Init")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Информационный блок")).fetchSemanticsNodes().isNotEmpty() }
            show("Main")
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Ждем сигнал", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            show("Main, connected")
        }
    }

}
