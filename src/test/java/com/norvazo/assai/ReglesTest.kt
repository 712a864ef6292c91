/*
 * Checks under Robolectric how the storage, push and biometric classes behave in edge cases.
 * Several tests first write SharedPreferences ("serveurs", "pousse") with commit(), so the class
 * under test reads a prepared state. Examples are an entry without the auto flag, a plaintext
 * storage value, or an instance name tied to an account. The push test drives PousseService
 * through the stub PushService, which turns intent extras into an onNewEndpoint call.
 */
package com.norvazo.assai

import android.content.Context
import android.content.Intent
import androidx.biometric.BiometricPrompt
import com.norvazo.assai.stubs.MagasinAndroid
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.UnifiedPush

// Les règles sur lesquelles reposent les écrans et le pont.
@RunWith(RobolectricTestRunner::class)
class ReglesTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test and puts a fresh in-memory AndroidKeyStore provider in place of any
     * earlier one.
     */
    @Before
    fun magasin() = MagasinAndroid.installer()

    @Test
    fun serveursEtComptes() {
        val bd = Serveurs(app)
        val s = bd.enregistrer(Serveur("", "Perso", listOf("https://perso.example")))
        // The caller passes an empty id and the store assigns one; the first server saved here is
        // expected to get "s2".
        assertEquals("s2", s.id)
        // Un nom choisi ne bouge pas ; un serveur inconnu non plus.
        assertFalse(bd.renommerAuto(s.id, "Titre de page"))
        assertFalse(bd.renommerAuto("s9", "Titre de page"))
        // Une entrée ancienne sans « auto » : nommée d'après son hôte, elle est automatique.
        app.getSharedPreferences("serveurs", Context.MODE_PRIVATE).edit()
            .putString("liste", """[{"id":"s5","nom":"nas.local:8080","adresses":["http://nas.local:8080"]}]""").commit()
        // commit() writes the list before Serveurs reads it; the entry's name equals the host and
        // port of its only address.
        assertTrue(bd.liste().single().auto)

        // Le dernier compte supprimé est remplacé par un compte neuf, choisi à sa place.
        bd.choisirCompte("s5", "c1")
        // c1 is chosen first, so the test also checks that the choice moves to the replacement
        // account.
        bd.supprimerCompte("s5", "c1")
        assertEquals(listOf("c2"), bd.comptes("s5").map { it.id })
        assertEquals("c2", bd.compteActuel("s5").id)
        // The new account's label falls back to the server's name.
        assertEquals("nas.local:8080", bd.libelle("s5", "c2"))
    }

    @Test
    fun stockageEnClairRechiffre() {
        val prefs = app.getSharedPreferences("serveurs", Context.MODE_PRIVATE)
        val bd = Serveurs(app)
        prefs.edit().putString("stockage_s2", "{\"a\":1}").commit()
        // The first read returns the plaintext as it is, and the next assertion shows it was
        // rewritten under Serveurs.PREFIXE.
        assertEquals("{\"a\":1}", bd.stockage("s2", "c1"))
        assertTrue(prefs.getString("stockage_s2", "")!!.startsWith(Serveurs.PREFIXE))
        // The second read goes through the rewritten form and gives back the same text.
        assertEquals("{\"a\":1}", bd.stockage("s2", "c1"))
        // Un texte altéré ne se relit pas.
        prefs.edit().putString("stockage_s2", Serveurs.PREFIXE + "AAAA:AAAA").commit()
        // The result is null, neither an exception nor the stored text.
        assertEquals(null, bd.stockage("s2", "c1"))
    }

    @Test
    fun texteDesNotifications() {
        // No control character reaches the text, and the newline and tab between a and b end up as
        // one space: "a b".
        assertEquals("a b", Pousse.texte(app, "\u0000a\n\tb\u007F".toByteArray()))
        // Text that is empty once controls and spaces are gone falls back to the pousse_nouveau
        // string.
        assertEquals(app.getString(R.string.pousse_nouveau), Pousse.texte(app, "\n\u0001 ".toByteArray()))
        // 300 characters are cut to 200.
        assertEquals(200, Pousse.texte(app, "x".repeat(300).toByteArray()).length)
    }

    @Test
    fun reglagesDePoussee() {
        // Une adresse temporaire ne remplace pas l'adresse notée.
        Pousse.noterAdresse(app, "s2/c1", "https://up.example/1")
        // The stub PushService reads the token extra as instance "s2/c1" and calls onNewEndpoint
        // with an endpoint marked temporary.
        Robolectric.buildService(PousseService::class.java, Intent(PushService.ACTION_NEW_ENDPOINT)
            .putExtra(UnifiedPush.EXTRA_TOKEN, "s2/c1").putExtra(PushService.EXTRA_ENDPOINT, "https://up.example/tmp")
            .putExtra(PushService.EXTRA_TEMPORARY, true)).create().startCommand(0, 1)
        assertEquals("https://up.example/1", Pousse.adresse(app, "s2/c1"))

        // Hors mode « ntfy », oublier garde le mode ; l'instance ramène à son compte.
        app.getSharedPreferences("pousse", Context.MODE_PRIVATE).edit().putString("instance_s3/c1", "default").commit()
        // cleDe returns the account key whose "instance_" preference holds the given instance
        // name.
        assertEquals("s3/c1", Pousse.cleDe(app, "default"))
        Pousse.choisirMode(app, "s3/c1", "ecoute")
        Pousse.oublier(app, "s3/c1")
        assertEquals("ecoute", Pousse.mode(app, "s3/c1"))
        // An instance that no preference names comes back unchanged.
        assertEquals("inconnue", Pousse.cleDe(app, "inconnue"))
    }

    @Test
    fun abonnementsNtfy() {
        assertEquals("Adresse du serveur ntfy invalide", Ecoute.activer(app, "s2/c1", "ntfy.example", "a", ""))
        assertEquals("Adresse du serveur ntfy invalide", Ecoute.activer(app, "s2/c1", "https://ntfy.example/?x", "a", ""))
        assertEquals("Jeton invalide", Ecoute.activer(app, "s2/c1", "https://ntfy.example", "a", "tk 1"))
        // None of the three rejected calls leaves a subscription behind.
        assertTrue(Ecoute.abonnements(app).isEmpty())

        // Même serveur et même jeton : un seul flux.
        val g = Ecoute.groupe(Ecoute.Config("https://ntfy.example", "a", "t"))
        // Only the topic differs, so the group is the same.
        assertEquals(g, Ecoute.groupe(Ecoute.Config("https://ntfy.example", "b", "t")))
        // A different token gives a different group.
        assertNotEquals(g, Ecoute.groupe(Ecoute.Config("https://ntfy.example", "a", "u")))
    }

    @Test
    fun empreinteSansCipher() {
        var recu = ""
        // Built by reflection through its single declared constructor, with a null crypto object
        // and the biometric type. A success without a cipher must reach the error callback, not
        // the success one.
        BiometricCallback({ recu = "ok" }, { recu = it }).onAuthenticationSucceeded(
            BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
                .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
                as BiometricPrompt.AuthenticationResult)
        assertEquals("échec du chiffrement", recu)
    }
}
