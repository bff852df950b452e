/*
 * Holds compile-time values shared across the app: the OEM name, the tenant IDs that
 * BrandingConfig chooses between by API target, the cloud API root for each environment, and two
 * web page addresses.
 */
package net.rendadex.mobile.util

object Constants {
    // OEM stuff
    const val OEM_NAME = "Northwind"
    const val TESTING_TENANT_ID = ""
    const val PRODUCTION_TENANT_ID = "TENANT_ID_PLACEHOLDER"

    const val PRODUCTION_API_ROOT = "https://restapi.brandcloud.example"
    const val STAGING_API_ROOT = "https://ows.staging.brandcloud.example"
    const val TEST1_API_ROOT = "http://cloud.testhost.example/TestEnv"
    const val TEST2_API_ROOT = "https://wstestenv.example"

    const val FORGOT_PASSWORD_URL = "https://portal.example/forgotPassword"

    const val LICENSE_AGREEMENT_URL = "https://licensing.brandcloud.example"
}
