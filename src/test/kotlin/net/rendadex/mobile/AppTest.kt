package net.rendadex.mobile

import com.google.gson.JsonObject
import org.junit.After
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Base of the tests: the app as Robolectric starts it, with its host and the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    val host = AppHost()
    val nvrServer get() = AppHost.nvrServer()
    val cloudServer get() = AppHost.cloudServer()

    /** The app's own object of that type, as Koin hands it to the app. */
    inline fun <reified T : Any> get(): T = GlobalContext.get().koin.get()

    /** Runs [body] with the NVR stand-in's data changed by [change], then puts the data back. */
    fun <T> withData(change: JsonObject.() -> Unit, body: () -> T): T {
        val saved = synchronized(nvrServer.data) { nvrServer.data.deepCopy().also { nvrServer.data.change() } }
        try { return body() } finally { synchronized(nvrServer.data) { saved.entrySet().forEach { nvrServer.data.add(it.key, it.value) } } }
    }

    /** The string of [id], formatted as the app formats it. */
    fun string(id: Int, vararg args: Any): String = RuntimeEnvironment.getApplication().getString(id, *args)

    @After
    fun stopApp() {
        host.stack.asReversed().forEach { it.pause().stop().destroy() }
        stopKoin()
    }
}
