/*
 * Stand-in for the Play Store's install referrer service, which can't be had here. Under
 * Robolectric it registers the com.android.vending package and its GetInstallReferrerService with
 * the package manager, and binds that service to a binder that answers the real installreferrer
 * client with the referrer string it is given. Without it the client reports FEATURE_NOT_SUPPORTED,
 * as on a device without the Play Store.
 */
package io.telvato.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

object PlayStoreReferrerStandIn {
    private const val PACKAGE = "com.android.vending"
    private const val ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"

    /** Makes the Play Store answer [referrer] as this app's install referrer. */
    fun install(app: Application, referrer: String) {
        val service = ComponentName(PACKAGE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val packages = shadowOf(app.packageManager)
        @Suppress("DEPRECATION")
        packages.installPackage(PackageInfo().apply { packageName = PACKAGE; versionCode = 80_837_300 })
        packages.addServiceIfNotPresent(service)
        packages.addIntentFilterForService(service, IntentFilter(ACTION))
        val binder = object : IGetInstallReferrerService.Stub() {
            override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(ACTION).setComponent(service), service, binder,
        )
    }
}
