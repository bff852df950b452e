package net.rendadex.mobile

import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the tests: the app as Robolectric starts it, with its host and the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    val host = AppHost()
    val nvrServer get() = AppHost.servers().first
    val cloudServer get() = AppHost.servers().second

    @After
    fun stopApp() {
        host.stack.asReversed().forEach { it.pause().stop().destroy() }
        stopKoin()
    }
}
