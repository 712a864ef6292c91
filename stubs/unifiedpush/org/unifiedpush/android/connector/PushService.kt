/*
 * Stand-in for the UnifiedPush connector library's PushService. The distributor starts this
 * service with one of the four actions below; the extra "token" names the instance.
 */
package org.unifiedpush.android.connector

import android.app.Service
import android.content.Intent
import android.os.IBinder
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

abstract class PushService : Service() {
    abstract fun onNewEndpoint(endpoint: PushEndpoint, instance: String)
    abstract fun onMessage(message: PushMessage, instance: String)
    abstract fun onRegistrationFailed(reason: FailedReason, instance: String)
    abstract fun onUnregistered(instance: String)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val instance = intent?.getStringExtra(UnifiedPush.EXTRA_TOKEN)
        if (instance != null) when (intent.action) {
            ACTION_NEW_ENDPOINT -> intent.getStringExtra(EXTRA_ENDPOINT)?.let {
                UnifiedPush.confirmer(this)
                onNewEndpoint(PushEndpoint(it, intent.getBooleanExtra(EXTRA_TEMPORARY, false)), instance)
            }
            ACTION_MESSAGE ->
                onMessage(PushMessage(intent.getByteArrayExtra(EXTRA_BYTES) ?: ByteArray(0)), instance)
            ACTION_REGISTRATION_FAILED -> onRegistrationFailed(
                FailedReason.entries.firstOrNull { it.name == intent.getStringExtra(EXTRA_REASON) }
                    ?: FailedReason.INTERNAL_ERROR, instance)
            ACTION_UNREGISTERED -> onUnregistered(instance)
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_NEW_ENDPOINT = "org.unifiedpush.android.connector.NEW_ENDPOINT"
        const val ACTION_MESSAGE = "org.unifiedpush.android.connector.MESSAGE"
        const val ACTION_REGISTRATION_FAILED = "org.unifiedpush.android.connector.REGISTRATION_FAILED"
        const val ACTION_UNREGISTERED = "org.unifiedpush.android.connector.UNREGISTERED"
        const val EXTRA_ENDPOINT = "endpoint"
        const val EXTRA_TEMPORARY = "temporary"
        const val EXTRA_BYTES = "bytesMessage"
        const val EXTRA_REASON = "reason"
    }
}
