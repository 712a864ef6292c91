/*
 * Stand-in for the UnifiedPush connector library (org.unifiedpush.android.connector), which the
 * registry does not serve. Only the members the app calls, written from its callers. A distributor
 * is an installed package that answers the distributor's REGISTER action; register and unregister
 * send their intent to the saved distributor, which answers PushService (see PushService.kt).
 */
package org.unifiedpush.android.connector

import android.content.Context
import android.content.Intent

object UnifiedPush {
    const val ACTION_REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    const val ACTION_UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_APPLICATION = "application"

    private fun prefs(c: Context) = c.getSharedPreferences("unifiedpush.connector", Context.MODE_PRIVATE)

    // Les paquets installés qui répondent à l'action d'inscription.
    @JvmStatic
    fun getDistributors(context: Context): List<String> =
        context.packageManager.queryBroadcastReceivers(Intent(ACTION_REGISTER), 0)
            .mapNotNull { it.activityInfo?.packageName }.distinct()

    @JvmStatic
    fun saveDistributor(context: Context, distributor: String) {
        prefs(context).edit().putString("distributeur", distributor).remove("confirme").apply()
    }

    // Le distributeur enregistré, une fois qu'il a répondu par une adresse et tant qu'il est installé.
    @JvmStatic
    fun getAckDistributor(context: Context): String? {
        val p = prefs(context)
        val d = p.getString("distributeur", null) ?: return null
        return d.takeIf { p.getBoolean("confirme", false) && it in getDistributors(context) }
    }

    internal fun confirmer(context: Context) {
        prefs(context).edit().putBoolean("confirme", true).apply()
    }

    @JvmStatic
    fun register(context: Context, instance: String) = envoyer(context, ACTION_REGISTER, instance)

    @JvmStatic
    fun unregister(context: Context, instance: String) = envoyer(context, ACTION_UNREGISTER, instance)

    private fun envoyer(c: Context, action: String, instance: String) {
        val d = prefs(c).getString("distributeur", null) ?: return
        c.sendBroadcast(Intent(action).setPackage(d)
            .putExtra(EXTRA_TOKEN, instance).putExtra(EXTRA_APPLICATION, c.packageName))
    }
}
