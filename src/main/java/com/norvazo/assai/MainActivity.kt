/*
 * Shows the chosen account's web page in a WebView, along with an address-entry screen and a
 * server/account list, switching among them with montrer. Start-up migrates older settings, starts
 * listening, wires the WebView clients, then opens the account named by a notification intent, the
 * current server, the address screen or the list. A main-frame load error moves to the next
 * address that has not failed yet. The page talks to Android through Pont, whose methods act on
 * the server and account read from Serveurs at each call and answer through window events posted
 * by evenement. Passwords are forgotten, handed to Serveurs as they are, or encrypted by an
 * AES/GCM Cipher that a biometric prompt unlocks.
 */
package com.norvazo.assai

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject
import org.unifiedpush.android.connector.UnifiedPush

// L'écran de l'appli : la page du compte choisi, l'écran d'adresse et la liste des serveurs.
class MainActivity : FragmentActivity() {

    // Adresse sur laquelle la WebView est ouverte.
    var adresseActive: String? = null

    // Contexte reçu par attachBaseContext, pour le service d'impression.
    var contexteOrigine: Context? = null

    private lateinit var web: WebView

    // Adresses du serveur ouvert qui ont échoué depuis son ouverture.
    private val echecs = mutableSetOf<String>()

    // WebView d'impression, gardée jusqu'à ce qu'elle ait imprimé.
    private var impression: WebView? = null

    override fun attachBaseContext(base: Context) {
        contexteOrigine = base
        super.attachBaseContext(base)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Runs before the rest of start-up; the start-up test shows older single-server
        // preferences ending up under key s1/c1 and EcouteService being started.
        Pousse.migrer(this)
        Ecoute.demarrer(this)

        web = requireViewById(R.id.webView)
        // The page needs JavaScript for the bridge and DOM storage.
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView, requete: WebResourceRequest, erreur: WebResourceError) {
                // Only a failure of the main frame switches address; failed images or scripts are
                // ignored.
                if (requete.isForMainFrame) basculer()
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, titre: String?) {
                val bd = Serveurs(this@MainActivity)
                val s = bd.actuel() ?: return
                // Every non-null title goes to renommerAuto; the tests show an automatically named
                // server taking the page title.
                if (titre != null) bd.renommerAuto(s.id, titre)
            }
        }
        // Exposed to the page as window.Android.
        web.addJavascriptInterface(Pont(), "Android")
        // Any Pousse signal becomes a 'pousse' event on the page; each onCreate replaces the
        // previous listener.
        Pousse.ecouteur = { evenement("new Event('pousse')") }

        requireViewById<TextView>(R.id.champAdresse).addTextChangedListener(PrefixeWatcher(requireViewById(R.id.prefixeAdresse)))
        requireViewById<TextView>(R.id.champAdresse2).addTextChangedListener(PrefixeWatcher(requireViewById(R.id.prefixeAdresse2)))
        requireViewById<View>(R.id.btnEnregistrerAdresse).setOnClickListener { enregistrerAdresse() }
        requireViewById<View>(R.id.btnAjouterServeur).setOnClickListener { montrer(R.id.vueAdresse) }
        requireViewById<View>(R.id.btnPiedServeur).setOnClickListener { montrerServeurs() }

        // A notification's account takes precedence; otherwise the current server, the address
        // screen when none is saved, or the list.
        if (!ouvrirCompte(intent)) {
            val bd = Serveurs(this)
            val s = bd.actuel()
            when {
                s != null -> ouvrir(s)
                bd.liste().isEmpty() -> montrer(R.id.vueAdresse)
                else -> montrerServeurs()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent() pointing at the newest intent.
        setIntent(intent)
        ouvrirCompte(intent)
    }

    // Appui sur une notification : la clé « serveurId/compteId » choisit le compte à ouvrir.
    private fun ouvrirCompte(i: Intent?): Boolean {
        val cle = i?.getStringExtra(Pousse.EXTRA_COMPTE) ?: return false
        // Example: key s2/c3 picks server s2 and account c3; an unknown server returns false and
        // nothing changes.
        val s = Serveurs(this).liste().firstOrNull { it.id == cle.substringBefore("/") } ?: return false
        // A key without "/" gives an empty account id.
        choisir(s, cle.substringAfter("/", ""))
        return true
    }

    private fun choisir(s: Serveur, cid: String) {
        val bd = Serveurs(this)
        bd.choisir(s.id)
        // Server and account are chosen before loading, so Pont.compte() already sees the new pair
        // when the page calls in.
        bd.choisirCompte(s.id, cid)
        ouvrir(s)
    }

    // Ouvre le compte choisi du serveur à sa première adresse.
    private fun ouvrir(s: Serveur) {
        // Failures recorded for the previous server must not block the new one.
        echecs.clear()
        charger(s.adresses.first())
        montrer(R.id.webView)
    }

    private fun charger(adresse: String) {
        // Set before loading so basculer() knows which address failed and imprimer() has a base
        // URL.
        adresseActive = adresse
        web.loadUrl(adresse)
    }

    // Le cadre principal n'a pas chargé : on passe à une adresse qui n'a pas encore échoué.
    private fun basculer() {
        val s = Serveurs(this).actuel() ?: return
        adresseActive?.let { echecs.add(it) }
        s.adresses.sortedWith(ActiveAddressComparator(this)).firstOrNull { it !in echecs }?.let(::charger)
    }

    // Montre un seul écran : l'adresse, la liste, ou la page avec son pied.
    private fun montrer(id: Int) {
        for (v in listOf(R.id.vueAdresse, R.id.vueServeurs, R.id.webView, R.id.btnPiedServeur)) {
            val page = id == R.id.webView && v == R.id.btnPiedServeur
            // The footer button follows the WebView; any other screen hides both.
            requireViewById<View>(v).visibility = if (v == id || page) View.VISIBLE else View.GONE
        }
    }

    private fun texte(id: Int) = requireViewById<TextView>(id).text.toString().trim()

    private fun enregistrerAdresse() {
        val erreur = requireViewById<TextView>(R.id.txtErreurAdresse)
        // Only the first address is required; the second is optional.
        if (texte(R.id.champAdresse).isEmpty()) {
            erreur.setText(R.string.err_vide)
            return
        }
        erreur.text = ""
        val adresses = listOf(R.id.prefixeAdresse to R.id.champAdresse, R.id.prefixeAdresse2 to R.id.champAdresse2)
            .mapNotNull { (p, c) -> texte(c).takeIf { it.isNotEmpty() }?.let { texte(p) + it } }
        val nom = texte(R.id.champNom)
        val bd = Serveurs(this)
        // With no typed name, the server is named after the first address's host (or the whole
        // address when it has none), and the last argument is true exactly in that case. The empty
        // id is replaced by the one in the returned Serveur.
        val s = bd.enregistrer(Serveur("", nom.ifEmpty { Uri.parse(adresses[0]).host ?: adresses[0] }, adresses, nom.isEmpty()))
        bd.choisir(s.id)
        ouvrir(s)
    }

    // Une ligne par serveur et par compte.
    private fun montrerServeurs() {
        val bd = Serveurs(this)
        val liste = requireViewById<LinearLayout>(R.id.listeServeurs)
        liste.removeAllViews()
        // One row for every account of every server, labelled by libelle, e.g. the server name
        // alone or "ident · server".
        for (s in bd.liste()) for (c in bd.comptes(s.id)) {
            liste.addView(TextView(this).apply {
                text = bd.libelle(s.id, c.id)
                textSize = 18f
                setPadding(0, 24, 0, 24)
                setOnClickListener { choisir(s, c.id) }
                // Returning true consumes the long press so no click follows.
                setOnLongClickListener { actions(s, c.id); true }
            })
        }
        montrer(R.id.vueServeurs)
    }

    // Appui long : ajouter un compte à ce serveur, ou supprimer ce compte.
    private fun actions(s: Serveur, cid: String) {
        val choix = arrayOf(getString(R.string.compte_ajouter), getString(R.string.supprimer))
        // Item 0 saves a blank account and opens it under its new id; item 1 asks for confirmation
        // first.
        AlertDialog.Builder(this).setItems(choix) { _, i ->
            if (i == 0) choisir(s, Serveurs(this).enregistrerCompte(s.id, Compte("", "", "")).id)
            else AlertDialog.Builder(this).setTitle(R.string.suppr_titre).setMessage(R.string.suppr_texte)
                .setPositiveButton(R.string.supprimer) { _, _ -> supprimer(s.id, cid) }
                .setNegativeButton(R.string.annuler, null).show()
        }.show()
    }

    private fun supprimer(sid: String, cid: String) {
        val bd = Serveurs(this)
        // Push settings are dropped while the key still names the account.
        Pousse.toutOublier(this, Serveurs.cle(sid, cid))
        // Le dernier compte d'un serveur part avec lui.
        if (bd.comptes(sid).size > 1) bd.supprimerCompte(sid, cid) else bd.supprimer(sid)
        montrerServeurs()
    }

    // Prévient la page par un événement sur window.
    private fun evenement(js: String) = runOnUiThread {
        // Hops to the UI thread because bridge methods and Pousse callbacks arrive on other
        // threads, and the WebView may only be touched from its own thread.
        web.evaluateJavascript("window.dispatchEvent($js)", null)
    }

    private fun demanderPermission() = runOnUiThread {
        // The runtime notification permission exists only from Android 13 (TIRAMISU) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Pousse.permis(this))
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
    }

    // Invite d'empreinte : ok reçoit le Cipher déverrouillé.
    private fun empreinte(titre: Int, cipher: Cipher, ok: (Cipher) -> Unit, ko: (String) -> Unit) = runOnUiThread {
        val info = BiometricPrompt.PromptInfo.Builder().setTitle(getString(titre))
            .setNegativeButtonText(getString(R.string.annuler)).build()
        // The CryptoObject binds the cipher to the prompt, so ok gets it usable; callbacks run on
        // the main thread.
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), BiometricCallback(ok, ko))
            .authenticate(info, BiometricPrompt.CryptoObject(cipher))
    }

    /**
     * NO_WRAP keeps one line, and the Base64 alphabet has no colon, so the stored "iv:body" splits
     * cleanly.
     */
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    // Le pont « Android » de la page ; chaque méthode vaut pour le compte en cours.
    inner class Pont {
        private val ici = this@MainActivity

        // Reread at every call, so the bridge follows whichever server and account were chosen
        // last.
        private fun compte(): Pair<String, String> {
            val bd = Serveurs(ici)
            val sid = bd.actuel()?.id ?: ""
            return sid to bd.compteActuel(sid).id
        }

        // Key in the form the tests show, e.g. s1/c1.
        private fun cle() = compte().let { (s, c) -> Serveurs.cle(s, c) }

        @JavascriptInterface
        fun etat(): String = Pousse.etat(ici, cle()).toString()

        @JavascriptInterface
        fun ecouter(serveur: String, sujet: String, jeton: String): String {
            demanderPermission()
            // Activation returns an error text or null; the page gets "" on success, e.g. "Sujet
            // invalide" for topic a/b.
            return Ecoute.activer(ici, cle(), serveur, sujet, jeton) ?: ""
        }

        @JavascriptInterface
        fun arreterEcoute() = Ecoute.retirer(ici, cle())

        @JavascriptInterface
        fun pousser(): String {
            demanderPermission()
            // Only the first distributor found is used; with none the page gets an explanatory
            // text.
            val d = Pousse.distributeurs(ici).firstOrNull() ?: return getString(R.string.pousse_sans_ntfy)
            UnifiedPush.saveDistributor(ici, d)
            // The distributor is saved before registering; the tests show the register broadcast
            // going to that package with this account's key as token.
            UnifiedPush.register(ici, Pousse.instance(ici, cle()))
            return ""
        }

        @JavascriptInterface
        fun couper() = Pousse.couper(ici, cle())

        @JavascriptInterface
        fun imprimer(html: String, titre: String) = runOnUiThread {
            impression = WebView(ici).apply {
                webViewClient = ImprimerWebViewClient(titre, ici)
                // The open server's address is the base URL, so relative links in the page's HTML
                // resolve against it.
                loadDataWithBaseURL(adresseActive, html, "text/html", "UTF-8", null)
            }
        }

        @JavascriptInterface
        fun stockage(): String = compte().let { (s, c) -> Serveurs(ici).stockage(s, c) } ?: ""

        @JavascriptInterface
        fun garderStockage(json: String) {
            val (s, c) = compte()
            // An empty string means forget the account's storage.
            if (json.isEmpty()) Serveurs(ici).oublierStockage(s, c) else Serveurs(ici).garderStockage(s, c, json)
        }

        @JavascriptInterface
        fun connexion(ident: String, mdp: String, garder: Boolean, empreinte: Boolean) {
            val (s, c) = compte()
            val bd = Serveurs(ici)
            // The account's ident and choices are saved before the password is handled.
            bd.enregistrerCompte(s, bd.compteActuel(s).copy(ident = ident, garde = garder, empreinte = empreinte))
            // Three cases: not kept, forgotten; kept without biometrics, handed over as is; kept
            // with biometrics, encrypted only after the prompt succeeds.
            if (!garder) bd.oublierMdp(s, c)
            else if (!empreinte) bd.garderMdp(s, c, mdp)
            else try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, bd.cle(Serveurs.aliasEmpreinte(s, c), true))
                empreinte(R.string.empreinte_activer, cipher, { ch ->
                    val corps = ch.doFinal(mdp.toByteArray(Charsets.UTF_8))
                    // GCM picks the IV at init; it is stored next to the ciphertext as prefix +
                    // base64(iv) + ":" + base64(body).
                    bd.garderMdpChiffre(s, c, Serveurs.PREFIXE_EMPREINTE + b64(ch.iv) + ":" + b64(corps))
                }) { Toast.makeText(ici, it, Toast.LENGTH_LONG).show() }
            } catch (e: Exception) {
                // Init failures reach the user as a toast, posted to the UI thread because the
                // bridge runs elsewhere.
                runOnUiThread { Toast.makeText(ici, e.message.orEmpty(), Toast.LENGTH_LONG).show() }
            }
        }

        // Le mot de passe gardé arrive à la page par l'événement « mdp » (vide s'il n'y en a pas).
        @JavascriptInterface
        fun mdp() {
            val (s, c) = compte()
            val bd = Serveurs(ici)
            val brut = bd.mdpChiffre(s, c)
            // No stored value, or one without the biometric prefix, takes the plain path; lireMdp
            // may give null, sent as "".
            if (brut == null || !brut.startsWith(Serveurs.PREFIXE_EMPREINTE)) return envoyerMdp(bd.lireMdp(s, c).orEmpty())
            try {
                // Fewer than two parts throws, which ends in an empty answer below.
                val (iv, corps) = brut.removePrefix(Serveurs.PREFIXE_EMPREINTE).split(":")
                    .map { Base64.decode(it, Base64.NO_WRAP) }
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // 128-bit tag, with the IV saved at encryption.
                cipher.init(Cipher.DECRYPT_MODE, bd.cle(Serveurs.aliasEmpreinte(s, c), true), GCMParameterSpec(128, iv))
                // Success sends the decrypted text and a prompt error sends "", so the page always
                // gets one mdp event.
                empreinte(R.string.empreinte_ouvrir, cipher, { envoyerMdp(String(it.doFinal(corps), Charsets.UTF_8)) }) {
                    envoyerMdp("")
                }
            } catch (e: Exception) {
                envoyerMdp("")
            }
        }

        // JSONObject.quote makes a JavaScript string literal, e.g. a password ending in a quote
        // becomes "s3cret\"".
        private fun envoyerMdp(mdp: String) = evenement("new CustomEvent('mdp', {detail: ${JSONObject.quote(mdp)}})")
    }
}
