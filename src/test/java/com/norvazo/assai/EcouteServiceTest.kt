package com.norvazo.assai

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.norvazo.assai.stubs.NtfyServeur
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

// L'écoute ntfy, contre le stand-in ntfy sur 127.0.0.1.
@RunWith(RobolectricTestRunner::class)
class EcouteServiceTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private var ntfy: NtfyServeur? = null
    private var service: ServiceController<EcouteService>? = null

    @After
    fun arreter() {
        // The service goes first so its threads stop before the server they read from.
        service?.destroy()
        ntfy?.arreter()
    }

    private fun attendre(condition: () -> Boolean) {
        // Polls every 50 ms for up to 15 s, failing with "délai dépassé" once time runs out.
        val fin = System.currentTimeMillis() + 15_000
        while (!condition()) {
            assertTrue("délai dépassé", System.currentTimeMillis() < fin)
            Thread.sleep(50)
        }
    }

    private fun publier(sujet: String, texte: String) {
        // Publishes by POSTing the text to the topic path and requires a 200 answer.
        val c = URL("${ntfy!!.adresse}/$sujet").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(texte.toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    // Ecoute.activer démarre le service, comme Android le ferait.
    private fun abonner(cle: String, sujet: String, jeton: String) {
        // Null means the subscription was accepted.
        assertNull(Ecoute.activer(app, cle, ntfy!!.adresse, sujet, jeton))
        // The start intent queued by activer is taken from the shadow application and delivered
        // through buildService.
        val intention = shadowOf(app as android.app.Application).nextStartedService
        service = Robolectric.buildService(EcouteService::class.java, intention).create().startCommand(0, 1)
    }

    // Les notifications des comptes (canal de Pousse), sans celle du service.
    private fun notifications() = nm.activeNotifications.filter { it.notification.channelId == "assai" }
        .map { it.notification.extras }
        .map { it.getString(Notification.EXTRA_TITLE) to it.getCharSequence(Notification.EXTRA_TEXT).toString() }

    @Test
    fun messageNotifieUneFois() {
        // Without this permission Pousse.montrer would post nothing.
        shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ntfy = NtfyServeur().demarrer()
        val bd = Serveurs(app)
        val sid = bd.enregistrer(Serveur("", "Maison", listOf("https://maison.example"))).id
        bd.enregistrerCompte(sid, Compte("c1", "", "alice"))
        val bob = bd.enregistrerCompte(sid, Compte("", "", "bob")).id
        // Both subscriptions exist before the service starts, so its single start command covers
        // both accounts.
        Ecoute.activer(app, Serveurs.cle(sid, bob), ntfy!!.adresse, "bob", "")
        abonner(Serveurs.cle(sid, "c1"), "alice", "")
        attendre { Ecoute.connecte(app, Serveurs.cle(sid, "c1")) }

        publier("alice", "Bonjour Alice")
        attendre { notifications().any { it.second == "Bonjour Alice" } }
        // Exactly one notification: its title is the account label with the server name, its text
        // the message.
        assertEquals(listOf("alice · Maison" to "Bonjour Alice"), notifications())

        // Reconnexion : le message d'Alice ne revient pas ; celui de Bob, publié ensuite, arrive.
        nm.cancelAll()
        // Stopping the server ends the stream, which clears the connected state.
        ntfy!!.arreter()
        attendre { !Ecoute.connecte(app, Serveurs.cle(sid, "c1")) }
        ntfy!!.demarrer()
        // Reconnection resumes from the stored id through since=.
        attendre { Ecoute.connecte(app, Serveurs.cle(sid, "c1")) }
        publier("bob", "Bonjour Bob")
        attendre { notifications().isNotEmpty() }
        // cancelAll emptied the list, so exactly one entry proves the first message was not shown
        // again.
        assertEquals(listOf("bob · Maison" to "Bonjour Bob"), notifications())
    }

    @Test
    fun jetonRefuse() {
        // The server expects a token that differs from the one subscribed, so the stream is
        // refused.
        ntfy = NtfyServeur(jeton = "tk_bon").demarrer()
        val cle = Serveurs.cle(Serveurs(app).enregistrer(Serveur("", "Maison", listOf("https://maison.example"))).id, "c1")
        abonner(cle, "alice", "tk_faux")
        attendre { Pousse.erreur(app, cle).isNotEmpty() }
        assertEquals(app.getString(R.string.ecoute_refuse), Pousse.erreur(app, cle))
    }
}
