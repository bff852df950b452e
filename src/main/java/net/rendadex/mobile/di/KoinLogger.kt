package net.rendadex.mobile.di

import net.rendadex.mobile.util.Logger
import org.koin.core.logger.Level

/**
 * Koin logger that writes Koin's messages through the app's Logger. Koin checks the level before
 * logging, so every message that arrives here is passed on.
 */
class KoinLogger(level: Level) : org.koin.core.logger.Logger(level) {

    private val log = Logger("Koin", Logger.DEBUG)

    override fun log(level: Level, msg: String) {
        when (level) {
            Level.DEBUG -> log.d(msg)
            Level.INFO -> log.i(msg)
            Level.ERROR -> log.e(msg)
        }
    }
}
