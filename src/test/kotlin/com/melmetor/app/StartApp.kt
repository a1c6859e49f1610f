package com.melmetor.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The start command (see README): launches MainActivity the way Android does, against the backend
 * stand-in, and prints the text that the first screen shows.
 */
@RunWith(AndroidJUnit4::class)
class StartApp : AppTest() {
    @Test
    fun start() {
        rule.waitForIdle()
        val texts = rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        }
        println("== ${rule.activity.getString(R.string.app_name)} is running against ${server.backend.url}; the first screen shows:")
        texts.forEach { println("  $it") }
        assertTrue("the app opens on sign-in", "Sign in" in texts)
    }
}
