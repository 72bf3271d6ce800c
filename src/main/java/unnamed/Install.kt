package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** The profile installer's diagnostics, as a receiver hears them. */
interface InstallDiagnostics {
    fun onProfileCompressed()
    fun onResultReceived(code: Int, data: Any?)
}

/** Hears how an APK install ended: success, or failure with the installer's message. */
fun interface InstallCallback {
    fun onResult(success: Boolean, message: String?)
}

object InstallerCompat {
    /** SDK 33 and up: the APK that this app installs is a file that it holds. */
    fun configureSessionParams(params: PackageInstaller.SessionParams) {
        params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE)
    }
}

/**
 * Reads an install session's status from its result broadcast and tells callback; where the
 * installer asks for the user's confirmation, starts the Intent that it carries for that.
 */
class InstallResultReceiver(private val callback: InstallCallback) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status carries no result.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            @Suppress("DEPRECATION")
            val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
            context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            return
        }
        context.applicationContext.unregisterReceiver(this)
        callback.onResult(status == PackageInstaller.STATUS_SUCCESS, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
