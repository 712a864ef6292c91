package com.norvazo.assai

import android.content.Context
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

// Reçoit les événements UnifiedPush et les transmet à Pousse.
class PousseService : PushService() {

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        // Maps the instance back to its account. An unknown instance is used as the key itself.
        val cle = Pousse.cleDe(this, instance)
        // Une adresse temporaire ne remplace pas une adresse déjà notée.
        if (endpoint.temporary && Pousse.adresse(this, cle).isNotEmpty()) return
        // Noting the address switches the account to ntfy mode and clears its error.
        Pousse.noterAdresse(this, cle, endpoint.url)
    }

    override fun onMessage(message: PushMessage, instance: String) {
        val cle = Pousse.cleDe(this, instance)
        // Content that is empty or only control characters still shows the generic text.
        Pousse.montrer(this, cle, Pousse.texte(this, message.content))
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        // L'échec est noté pour être signalé.
        Pousse.noterErreur(this, Pousse.cleDe(this, instance), reason.name)
    }

    override fun onUnregistered(instance: String) {
        Pousse.oublier(this, Pousse.cleDe(this, instance))
    }
}
