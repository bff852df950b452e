/*
 * Checks the first launch: MainActivity starts, then hands over to LoginActivity, which offers Web
 * Services, Add Recorder and Next.
 */
package net.rendadex.mobile

import net.rendadex.mobile.ui.login.LoginActivity
import net.rendadex.mobile.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {
    @Test
    fun firstLaunchShowsTheLoginScreen() {
        assertTrue(host.launchApp() is MainActivity)
        host.settle { host.top is LoginActivity }
        assertTrue(host.top is LoginActivity)
        val texts = host.texts()
        assertTrue(texts.toString(), texts.any { it.contains("Web Services") })
        assertTrue(texts.toString(), texts.contains("Add Recorder"))
        assertTrue(texts.toString(), texts.contains("Next"))
        // MainActivity stays on the stack under LoginActivity rather than finishing.
        assertEquals(2, host.stack.size)
    }
}
