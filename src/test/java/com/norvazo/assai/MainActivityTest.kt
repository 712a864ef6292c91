/*
 * Robolectric tests drive MainActivity through its views and WebView clients, with MagasinAndroid
 * installed before each test. They cover carrying older single-server preferences over at start-up
 * and opening the account named by a notification intent. They also cover validating and saving
 * the address screen, the server list with adding and deleting accounts, renaming from the page
 * title, and moving to another address after main-frame errors. Each test launches the activity
 * after seeding Serveurs, then checks the loaded URL, visible screens and stored state.
 */
package com.norvazo.assai

import android.Manifest
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import com.norvazo.assai.stubs.MagasinAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Before
    fun magasin() = MagasinAndroid.installer()

    /**
     * setup() runs create, start and resume, so onCreate's choice of screen has happened.
     */
    private fun lancer() = Robolectric.buildActivity(MainActivity::class.java).setup()
    private fun web(a: MainActivity) = a.requireViewById<WebView>(R.id.webView)
    private fun visible(a: MainActivity, id: Int) = a.requireViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun demarrageRepriseEtCompteChoisi() {
        // Preferences in the older single-server format, to be carried over to server s1, account
        // c1.
        app.getSharedPreferences("serveur", Context.MODE_PRIVATE).edit().putString("adresse", "https://ancien.example").commit()
        app.getSharedPreferences("pousse", Context.MODE_PRIVATE).edit().putString("mode", "ntfy").putString("adresse", "https://up/1").commit()
        app.getSharedPreferences("ecoute", Context.MODE_PRIVATE).edit().putString("serveur", "https://ntfy.example").putString("sujet", "assai").commit()

        val a = lancer().get()

        assertEquals("https://ancien.example", a.adresseActive)
        assertEquals("https://ancien.example", shadowOf(web(a)).lastLoadedUrl)
        // The carried-over server gets the fixed NOM_REPRIS name.
        assertEquals(Serveurs.NOM_REPRIS, Serveurs(app).actuel()!!.nom)
        assertEquals("ntfy", Pousse.mode(app, "s1/c1"))
        assertEquals("default", Pousse.instance(app, "s1/c1"))
        assertEquals(Ecoute.Config("https://ntfy.example", "assai", ""), Ecoute.abonnements(app)["s1/c1"])
        // Start-up asks for EcouteService, captured by the shadow application.
        assertEquals(EcouteService::class.java.name, shadowOf(a.application).nextStartedService.component!!.className)
        assertTrue(visible(a, R.id.webView) && visible(a, R.id.btnPiedServeur) && !visible(a, R.id.vueAdresse))
    }

    @Test
    fun notificationOuvreSonCompte() {
        val bd = Serveurs(app)
        // The first server is chosen; the second is not, so the notification must switch server
        // and account.
        bd.choisir(bd.enregistrer(Serveur("", "Maison", listOf("https://maison.example"))).id)
        val s = bd.enregistrer(Serveur("", "Bureau", listOf("https://bureau.example")))
        val c2 = bd.enregistrerCompte(s.id, Compte("", "", "bob"))
        val ctrl = lancer()
        // Granted after launch so Pousse.montrer posts the notification.
        shadowOf(ctrl.get().application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        Pousse.montrer(app, Serveurs.cle(s.id, c2.id), "Bonjour")
        val notif = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.single()
        // The notification's content intent arrives through onNewIntent, as a tap would deliver
        // it.
        ctrl.newIntent(shadowOf(notif.contentIntent).savedIntent)

        assertEquals(s.id, bd.actuel()!!.id)
        assertEquals(c2.id, bd.compteActuel(s.id).id)
        assertEquals("https://bureau.example", shadowOf(web(ctrl.get())).lastLoadedUrl)
    }

    @Test
    fun ecranAdresse() {
        val a = lancer().get()
        // No server saved, so the address screen opens.
        assertTrue(visible(a, R.id.vueAdresse))

        a.requireViewById<View>(R.id.btnEnregistrerAdresse).performClick()
        // Empty address: error text shown and nothing saved.
        assertEquals(app.getString(R.string.err_vide), a.requireViewById<TextView>(R.id.txtErreurAdresse).text.toString())
        assertTrue(Serveurs(app).liste().isEmpty())

        a.requireViewById<TextView>(R.id.champAdresse).text = "http://nas.local"
        // The watcher moves the typed scheme into the prefix view.
        assertEquals("nas.local", a.requireViewById<TextView>(R.id.champAdresse).text.toString())
        assertEquals("http://", a.requireViewById<TextView>(R.id.prefixeAdresse).text.toString())
        a.requireViewById<TextView>(R.id.champAdresse2).text = "nas.maison"
        a.requireViewById<View>(R.id.btnEnregistrerAdresse).performClick()

        val s = Serveurs(app).actuel()!!
        assertEquals(Serveur(s.id, "nas.local", listOf("http://nas.local", "https://nas.maison"), true), s)
        assertEquals("http://nas.local", shadowOf(web(a)).lastLoadedUrl)
        assertTrue(visible(a, R.id.webView))
    }

    @Test
    fun listeDesServeurs() {
        val bd = Serveurs(app)
        val s1 = bd.enregistrer(Serveur("", "Maison", listOf("https://maison.example")))
        val s2 = bd.enregistrer(Serveur("", "Bureau", listOf("https://bureau.example")))
        bd.enregistrerCompte(s2.id, Compte("c1", "", "alice"))
        val a = lancer().get()
        val liste = a.requireViewById<LinearLayout>(R.id.listeServeurs)
        // Reads back the row labels in display order.
        fun libelles() = (0 until liste.childCount).map { (liste.getChildAt(it) as TextView).text.toString() }

        // Aucun serveur choisi : la liste s'ouvre.
        assertTrue(visible(a, R.id.vueServeurs))
        // No server chosen, so the list opens; a server whose only account has no ident is
        // labelled with the server name alone.
        assertEquals(listOf("Maison", "alice · Bureau"), libelles())
        liste.getChildAt(1).performClick()
        assertEquals(s2.id, bd.actuel()!!.id)
        assertEquals("https://bureau.example", a.adresseActive)

        // Ajouter un compte au serveur Bureau : il est choisi et ouvert.
        a.requireViewById<View>(R.id.btnPiedServeur).performClick()
        // Row 1 is the second server's first account; item 0 adds account c2 and opens it.
        liste.getChildAt(1).performLongClick()
        shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(0)
        assertEquals(listOf("c1", "c2"), bd.comptes(s2.id).map { it.id })
        assertEquals("c2", bd.compteActuel(s2.id).id)

        // Supprimer alice oublie ses réglages de poussée ; le dernier compte de Maison emporte le serveur.
        Pousse.choisirMode(app, Serveurs.cle(s2.id, "c1"), "ntfy")
        a.requireViewById<View>(R.id.btnPiedServeur).performClick()
        // Row 1 (second server's first account) goes first; after the rebuild the first server's
        // only account is row 0, whose deletion removes that server.
        for (ligne in listOf(1, 0)) {
            liste.getChildAt(ligne).performLongClick()
            shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).clickOnItem(1)
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Lets the dismissed dialogs and list rebuild finish on the main looper.
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        assertEquals("", Pousse.mode(app, Serveurs.cle(s2.id, "c1")))
        assertEquals(listOf("c2"), bd.comptes(s2.id).map { it.id })
        assertEquals(listOf(s2.id), bd.liste().map { it.id })
        assertEquals(listOf("Bureau"), libelles())
    }

    @Test
    fun nomAutomatiqueRepris() {
        val bd = Serveurs(app)
        val s = bd.enregistrer(Serveur("", "nas.local", listOf("http://nas.local"), true))
        bd.choisir(s.id)
        val a = lancer().get()

        // Calls the chrome client directly, as the WebView would on a page title.
        shadowOf(web(a)).webChromeClient!!.onReceivedTitle(web(a), "Assistant de Paul")

        assertEquals("Assistant de Paul", bd.actuel()!!.nom)
    }

    @Test
    fun repliSurLAutreAdresse() {
        val bd = Serveurs(app)
        val s = bd.enregistrer(Serveur("", "Maison", listOf("https://maison.example", "http://nas.maison")))
        bd.choisir(s.id)
        val a = lancer().get()
        val client = shadowOf(web(a)).webViewClient

        client.onReceivedError(web(a), requete(false), erreur)
        // A sub-resource error leaves the loaded address unchanged.
        assertEquals("https://maison.example", shadowOf(web(a)).lastLoadedUrl)

        client.onReceivedError(web(a), requete(true), erreur)
        assertEquals("http://nas.maison", a.adresseActive)
        // A main-frame error moves to the second address.
        assertEquals("http://nas.maison", shadowOf(web(a)).lastLoadedUrl)

        // Toutes les adresses ont échoué : on ne boucle pas.
        client.onReceivedError(web(a), requete(true), erreur)
        // Both addresses have failed, so nothing new loads.
        assertEquals("http://nas.maison", shadowOf(web(a)).lastLoadedUrl)
    }

    /**
     * Only needed to fill the callback's signature; MainActivity does not read it.
     */
    private val erreur = object : WebResourceError() {
        override fun getErrorCode() = android.webkit.WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "hôte introuvable"
    }

    /**
     * Only isForMainFrame matters to MainActivity; the rest satisfies the interface.
     */
    private fun requete(principal: Boolean) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://maison.example")
        override fun isForMainFrame() = principal
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
