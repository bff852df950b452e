/*
 * Declares the Koin dependencies, with most built from the Android context cast to APXApplication.
 */
package net.rendadex.mobile.di

import net.rendadex.mobile.APXApplication
import net.rendadex.mobile.cloud.CloudAccount
import net.rendadex.mobile.db.DbHelper
import net.rendadex.mobile.net.CloudHeaderInterceptor
import net.rendadex.mobile.util.AppResources
import net.rendadex.mobile.util.DefaultAppResources
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val apexModule = module {

    // get() resolves the second constructor argument from the graph by its type.
    single { CloudAccount(androidContext() as APXApplication, get()) }

    single { CloudHeaderInterceptor() }

    single { DbHelper(androidContext() as APXApplication) }

    // A factory creates a new instance per request, while single definitions are shared.
    factory<AppResources> { DefaultAppResources(androidContext() as APXApplication) }

    single { androidContext() as APXApplication }
}
