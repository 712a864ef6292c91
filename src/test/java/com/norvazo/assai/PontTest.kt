/*
 * Robolectric tests call MainActivity.Pont methods directly, taking the instance registered on the
 * WebView as "Android" after one server has been chosen. Page events are checked by draining the
 * main looper and reading the last JavaScript the WebView evaluated. They cover push state and
 * events, ntfy listening, UnifiedPush registration and distributor events delivered to
 * PousseService, per-account storage, passwords with and without the biometric prompt, and
 * printing. The biometric outcome is driven by reaching the prompt's BiometricViewModel through
 * reflection, and printing runs with custom shadows for the WebView adapter and PrintManager.
 */
package com.norvazo.assai

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.webkit.WebView
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.norvazo.assai.stubs.MagasinAndroid
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.UnifiedPush

// Le pont « Android », appelé comme la page l'appelle.
@RunWith(RobolectricTestRunner::class)
class PontTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    private lateinit var pont: MainActivity.Pont
    private lateinit var sid: String

    @Before
    fun ouvrir() {
        // Must precede the launch, since onCreate already reads stored settings.
        MagasinAndroid.installer()
        val bd = Serveurs(app)
        sid = bd.enregistrer(Serveur("", "Maison", listOf("https://maison.example"))).id
        bd.choisir(sid)
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The very object onCreate registered, so calls go through the activity's own state.
        pont = shadowOf(web()).getJavascriptInterface("Android") as MainActivity.Pont
    }

    private fun web() = a.requireViewById<WebView>(R.id.webView)
    /**
     * Recomputed each time because tests switch accounts.
     */
    private fun cle() = Serveurs.cle(sid, Serveurs(app).compteActuel(sid).id)
    private fun dernierJs(): String {
        // Runs the runOnUiThread blocks that evenement posts before reading the result.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(web()).lastEvaluatedJavascript
    }

    @Test
    fun etatEtEvenement() {
        assertEquals("", JSONObject(pont.etat()).getString("mode"))
        Pousse.choisirMode(app, cle(), "ecoute")
        Pousse.signaler()
        // signaler reaches Pousse.ecouteur, which dispatches the 'pousse' event.
        assertEquals("window.dispatchEvent(new Event('pousse'))", dernierJs())
        assertEquals("ecoute", JSONObject(pont.etat()).getString("mode"))
    }

    @Test
    fun ecouteNtfy() {
        // A topic containing "/" is refused and nothing is stored.
        assertEquals("Sujet invalide", pont.ecouter("https://ntfy.example", "a/b", ""))
        assertTrue(Ecoute.abonnements(app).isEmpty())

        assertEquals("", pont.ecouter("https://ntfy.example/", "assai", "tk_1"))
        // The trailing slash on the server is dropped; the subscription is stored under the
        // current account's key.
        assertEquals(Ecoute.Config("https://ntfy.example", "assai", "tk_1"), Ecoute.abonnements(app)[cle()])
        assertEquals("ecoute", Pousse.mode(app, cle()))
        assertEquals(EcouteService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)

        pont.arreterEcoute()
        assertTrue(Ecoute.abonnements(app).isEmpty())
        // Removing the last subscription stops the service.
        assertEquals(EcouteService::class.java.name, shadowOf(a.application).nextStoppedService.component!!.className)
    }

    @Test
    fun unifiedPush() {
        // No distributor installed yet, so the page gets the explanatory text.
        assertEquals(app.getString(R.string.pousse_sans_ntfy), pont.pousser())

        val distributeur = "org.exemple.distributeur"
        // A receiver for ACTION_REGISTER makes the package discoverable as a distributor.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(UnifiedPush.ACTION_REGISTER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = distributeur; name = "Recepteur" } })
        assertEquals("", pont.pousser())
        val inscription = shadowOf(a.application).broadcastIntents.last()
        assertEquals(distributeur, inscription.`package`)
        // The register broadcast targets the distributor and carries the account key as its token.
        assertEquals(cle(), inscription.getStringExtra(UnifiedPush.EXTRA_TOKEN))

        // Les événements du distributeur arrivent à PousseService.
        shadowOf(a.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Delivers a distributor intent to PousseService tagged with this account's token.
        fun evenement(action: String, extras: Intent.() -> Unit) = Robolectric.buildService(PousseService::class.java,
            Intent(action).putExtra(UnifiedPush.EXTRA_TOKEN, cle()).apply(extras)).create().startCommand(0, 1)
        evenement(PushService.ACTION_NEW_ENDPOINT) { putExtra(PushService.EXTRA_ENDPOINT, "https://up.example/abc") }
        assertEquals("https://up.example/abc", Pousse.adresse(app, cle()))
        assertEquals("ntfy", Pousse.mode(app, cle()))
        // A new endpoint stores the address, switches the mode to ntfy and exposes the distributor
        // through etat().
        assertEquals(distributeur, JSONObject(pont.etat()).getString("distributeur"))

        evenement(PushService.ACTION_MESSAGE) { putExtra(PushService.EXTRA_BYTES, "Réponse prête".toByteArray()) }
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Message bytes become the notification text.
        assertEquals("Réponse prête", shadowOf(nm.activeNotifications.single().notification).contentText)

        evenement(PushService.ACTION_REGISTRATION_FAILED) { putExtra(PushService.EXTRA_REASON, "NETWORK") }
        assertEquals("NETWORK", Pousse.erreur(app, cle()))

        evenement(PushService.ACTION_UNREGISTERED) {}
        assertEquals("", Pousse.adresse(app, cle()))
        // Unregistration clears both address and mode.
        assertEquals("", Pousse.mode(app, cle()))
    }

    @Test
    fun couperDesinscrit() {
        UnifiedPush.saveDistributor(app, "org.exemple.distributeur")
        Pousse.noterAdresse(app, cle(), "https://up.example/abc")
        pont.couper()
        val desinscription = shadowOf(a.application).broadcastIntents.last()
        assertEquals(UnifiedPush.ACTION_UNREGISTER, desinscription.action)
        assertEquals(cle(), desinscription.getStringExtra(UnifiedPush.EXTRA_TOKEN))
        // couper sends an unregister broadcast with the account key and clears the stored address.
        assertEquals("", Pousse.adresse(app, cle()))
    }

    @Test
    fun stockageParCompte() {
        pont.garderStockage("""{"theme":"sombre"}""")
        // The stored value starts with Serveurs.PREFIXE rather than being the JSON as given.
        assertTrue(app.getSharedPreferences("serveurs", Context.MODE_PRIVATE).getString("stockage_$sid", "")!!.startsWith(Serveurs.PREFIXE))

        val bd = Serveurs(app)
        bd.choisirCompte(sid, bd.enregistrerCompte(sid, Compte("", "", "bob")).id)
        // A newly chosen account sees no storage; switching back to c1 finds it again.
        assertEquals("", pont.stockage())
        bd.choisirCompte(sid, "c1")
        assertEquals("""{"theme":"sombre"}""", pont.stockage())

        pont.garderStockage("")
        // An empty string forgets the storage.
        assertEquals("", pont.stockage())
    }

    @Test
    fun motDePasse() {
        pont.connexion("alice", "s3cret\"", true, false)
        // Kept without biometrics; the password contains a quote to exercise escaping.
        assertEquals(Compte("c1", "", "alice", garde = true), Serveurs(app).compteActuel(sid))
        pont.mdp()
        // The quote arrives escaped inside the JavaScript string.
        assertEquals("window.dispatchEvent(new CustomEvent('mdp', {detail: \"s3cret\\\"\"}))", dernierJs())

        pont.connexion("alice", "", false, false)
        // Not kept: the stored value is removed and the page receives "".
        assertEquals(null, Serveurs(app).mdpChiffre(sid, "c1"))
        pont.mdp()
        assertEquals("window.dispatchEvent(new CustomEvent('mdp', {detail: \"\"}))", dernierJs())
    }

    @Test
    fun motDePasseParEmpreinte() {
        pont.connexion("alice", "s3cret", true, true)
        reussirEmpreinte()
        assertTrue(Serveurs(app).mdpChiffre(sid, "c1")!!.startsWith(Serveurs.PREFIXE_EMPREINTE))
        // With biometrics the stored value carries the prefix and the plain read finds nothing.
        assertEquals(null, Serveurs(app).lireMdp(sid, "c1"))

        pont.mdp()
        reussirEmpreinte()
        assertEquals("window.dispatchEvent(new CustomEvent('mdp', {detail: \"s3cret\"}))", dernierJs())

        // Un échec de l'invite : la page reçoit un mot de passe vide.
        pont.mdp()
        // Cancelling the prompt goes through the error callback, which sends "".
        rappelEmpreinte().onAuthenticationError(BiometricPrompt.ERROR_USER_CANCELED, "Annulé")
        assertEquals("window.dispatchEvent(new CustomEvent('mdp', {detail: \"\"}))", dernierJs())
    }

    // Le BiometricCallback que tient l'invite, et le Cipher qu'elle a reçu.
    private fun vueEmpreinte(): BiometricViewModel {
        // Idling lets the prompt register its state in the view model.
        shadowOf(Looper.getMainLooper()).idle()
        return ViewModelProvider(a).get(BiometricViewModel::class.java)
    }

    /**
     * Reflection reaches the BiometricCallback that empreinte() handed to the prompt.
     */
    private fun rappelEmpreinte(): BiometricPrompt.AuthenticationCallback =
        BiometricViewModel::class.java.getDeclaredMethod("getClientCallback").apply { isAccessible = true }
            .invoke(vueEmpreinte()) as BiometricCallback

    private fun reussirEmpreinte() {
        val crypto = BiometricViewModel::class.java.getDeclaredMethod("getCryptoObject").apply { isAccessible = true }
            .invoke(vueEmpreinte())
        val resultat = BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
            .apply { isAccessible = true }.newInstance(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
        rappelEmpreinte().onAuthenticationSucceeded(resultat as BiometricPrompt.AuthenticationResult)
    }

    @Test
    @Config(shadows = [OmbreWebView::class, OmbreImpression::class])
    fun impression() {
        pont.imprimer("<h1>Facture</h1>", "Facture")
        val impression = MainActivity::class.java.getDeclaredField("impression").apply { isAccessible = true }.get(a) as WebView
        // The print WebView uses the active address as base and the HTML as given.
        assertEquals("https://maison.example", shadowOf(impression).lastLoadDataWithBaseURL.baseUrl)
        assertEquals("<h1>Facture</h1>", shadowOf(impression).lastLoadDataWithBaseURL.data)

        // Finishing the page load is what triggers printing in ImprimerWebViewClient.
        shadowOf(impression).webViewClient.onPageFinished(impression, "https://maison.example")
        // The job name appears only if the print request asked for A4.
        assertEquals(listOf("Facture"), OmbreImpression.travaux)
        // Robolectric n'a pas de service d'impression : aucun travail n'est rendu.
        assertEquals(app.getString(R.string.imprimer_ko), ShadowToast.getTextOfLatestToast())
    }

    // La WebView de Robolectric ne fait pas d'adaptateur d'impression.
    @Implements(WebView::class)
    class OmbreWebView : ShadowWebView() {
        @Implementation
        fun createPrintDocumentAdapter(nom: String): PrintDocumentAdapter = object : PrintDocumentAdapter() {
            override fun onLayout(a: PrintAttributes?, b: PrintAttributes?, c: CancellationSignal?, d: LayoutResultCallback?, e: Bundle?) {}
            override fun onWrite(a: Array<out PageRange>?, b: ParcelFileDescriptor?, c: CancellationSignal?, d: WriteResultCallback?) {}
        }
    }

    @Implements(PrintManager::class)
    class OmbreImpression {
        @Implementation
        fun print(nom: String, adaptateur: PrintDocumentAdapter, attributs: PrintAttributes?): PrintJob? {
            // Records the job name only for A4 requests and returns no job.
            if (attributs?.mediaSize == PrintAttributes.MediaSize.ISO_A4) travaux.add(nom)
            return null
        }

        companion object {
            /**
             * Lives in the companion, so it persists across tests in the same process.
             */
            val travaux = mutableListOf<String>()
        }
    }
}
