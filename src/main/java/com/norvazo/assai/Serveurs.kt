/*
 * Keeps the saved servers, each server's accounts, the chosen server and account, and per-account
 * stored text and passwords in one private SharedPreferences file. Servers and accounts are kept
 * as JSON arrays under "liste" and "comptes_<sid>", and every change reads the whole array, edits
 * it, and writes it back through one editor with apply(). New ids come from the counters "suivant"
 * and "suivant_c_<sid>", which only grow, so a deleted id is never handed out again. Stored text
 * and passwords are encrypted with AES/GCM keys held in AndroidKeyStore and saved as PREFIXE, a
 * Base64 IV, a colon and the Base64 ciphertext.
 */
package com.norvazo.assai

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Liste des serveurs enregistrés et de leurs comptes, avec le serveur choisi.
 */
class Serveurs(ctx: Context) {

    private val prefs = ctx.getSharedPreferences("serveurs", Context.MODE_PRIVATE)
    // Nom donné au serveur repris des anciennes versions, dans la langue de l'interface.
    private val nomRepris = ctx.getString(R.string.nom_repris)

    /**
     * Runs only while no "liste" key exists, so seeding happens once. If the "serveur" file holds
     * an "adresse", that address becomes server s1, marked auto and made current; otherwise an
     * empty list is written. In both cases "suivant" starts at 2, so the next new server gets s2
     * and cannot clash with s1.
     */
    init {
        if (!prefs.contains("liste")) {
            // Reprise depuis l'ancienne version à serveur unique, si présente.
            val ancien = ctx.getSharedPreferences("serveur", Context.MODE_PRIVATE)
                .getString("adresse", null)
            val tableau = JSONArray()
            val edit = prefs.edit()
            if (ancien != null) {
                tableau.put(Serveur("s1", nomRepris, listOf(ancien), auto = true).enJson())
                edit.putString("actuel", "s1")
            }
            edit.putString("liste", tableau.toString()).putInt("suivant", 2).apply()
        }
    }

    // -- Serveurs ---------------------------------------------------------

    fun liste(): List<Serveur> {
        // Missing or unparsable JSON gives an empty list rather than an exception.
        val tab = try { JSONArray(prefs.getString("liste", "[]")) } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<Serveur>()
        for (i in 0 until tab.length()) {
            val o = tab.optJSONObject(i) ?: continue
            val adrs = o.optJSONArray("adresses") ?: JSONArray()
            val adresses = (0 until adrs.length()).map { adrs.getString(it) }.filter { it.isNotBlank() }
            val nom = o.optString("nom")
            // Entries saved without an "auto" flag get it inferred from their name and addresses.
            val auto = if (o.has("auto")) o.optBoolean("auto") else nomAutomatique(nom, adresses)
            // A server left with no non-blank address is skipped, so it vanishes for every caller
            // and is dropped from the array on the next write.
            if (adresses.isNotEmpty()) out.add(Serveur(o.getString("id"), nom, adresses, auto))
        }
        return out
    }

    /** Une entrée dont le nom n'a pas été choisi par l'utilisateur : son nom est
     *  vide, ou c'est l'hôte, hôte:port, le lien exact, le lien sans son schéma
     *  ou le nom du serveur repris des anciennes versions. Le test tient donc
     *  compte que le nom soit le lien écrit autrement. */
    private fun nomAutomatique(nom: String, adresses: List<String>): Boolean {
        val n = nom.trim().lowercase()
        if (n.isEmpty() || n == nomRepris.lowercase()) return true
        return adresses.any { lien ->
            val uri = Uri.parse(lien)
            // An address with no parseable host can never make the name automatic.
            val hote = uri.host?.lowercase() ?: return@any false
            n == hote || n == "$hote:${uri.port}" ||
                n == lien.lowercase().removeSuffix("/") ||
                n == lien.lowercase().substringAfter("://").removeSuffix("/")
        }
    }

    /**
     * Renomme une entrée dont le nom est automatique. Les noms choisis par
     * l'utilisateur ne bougent jamais.
     */
    fun renommerAuto(id: String, nom: String): Boolean {
        val serveur = liste().firstOrNull { it.id == id } ?: return false
        // Returns false for an unknown id, a user-chosen name, or an unchanged name. copy keeps
        // auto true, so later automatic renames stay allowed.
        if (!serveur.auto || serveur.nom == nom) return false
        enregistrer(serveur.copy(nom = nom))
        return true
    }

    /** Le serveur choisi. */
    fun actuel(): Serveur? {
        // Returns null when the stored id names a server that was removed or that liste() skips.
        val id = prefs.getString("actuel", null) ?: return null
        return liste().firstOrNull { it.id == id }
    }

    /**
     * The id is not checked, so an unknown id makes actuel() return null.
     */
    fun choisir(id: String) {
        prefs.edit().putString("actuel", id).apply()
    }

    /** Crée ou met à jour un serveur. Un id vide attribue un nouvel id. */
    fun enregistrer(s: Serveur): Serveur {
        // A non-empty id replaces the matching entry in place, or appends it when none matches. An
        // empty id takes counter n, default 2, and writes n+1 in the same editor. Example: with
        // suivant 5, the new server is "s5" and suivant becomes 6.
        val liste = liste().toMutableList()
        val edit = prefs.edit()
        val enregistre: Serveur
        if (s.id.isNotEmpty()) {
            enregistre = s
            val i = liste.indexOfFirst { it.id == s.id }
            if (i >= 0) liste[i] = s else liste.add(s)
        } else {
            val n = prefs.getInt("suivant", 2)
            edit.putInt("suivant", n + 1)
            enregistre = s.copy(id = "s$n")
            liste.add(enregistre)
        }
        edit.putString("liste", JSONArray(liste.map { it.enJson() }).toString()).apply()
        return enregistre
    }

    fun supprimer(id: String) {
        // Accounts are read before anything is removed, because their storage and password keys
        // are built from account ids. Keystore entries are deleted after apply(), since they live
        // outside the preferences.
        val comptesDuServeur = comptes(id)
        val restants = liste().filter { it.id != id }
        val edit = prefs.edit()
            .putString("liste", JSONArray(restants.map { it.enJson() }).toString())
            .remove("comptes_$id").remove("compte_$id").remove("suivant_c_$id")
        for (c in comptesDuServeur) edit.remove(cleStockage(id, c.id)).remove("mdp_${id}_${c.id}")
        if (prefs.getString("actuel", null) == id) edit.remove("actuel")
        edit.apply()
        for (c in comptesDuServeur) oublierCleMdp(id, c.id)
    }

    // -- Comptes d'un même serveur ----------------------------------------

    fun comptes(sid: String): List<Compte> {
        // Whether the array is absent, unparsable or empty, the result is a single default account
        // "c1", so callers always get at least one account. That default is only written once
        // enregistrerCompte or supprimerCompte saves the array.
        val tab = try {
            val brut = prefs.getString("comptes_$sid", null)
                ?: return listOf(Compte("c1", "", "", false, false))
            JSONArray(brut)
        } catch (e: Exception) { JSONArray() }
        val out = mutableListOf<Compte>()
        for (i in 0 until tab.length()) {
            val o = tab.optJSONObject(i) ?: continue
            out.add(Compte(o.getString("id"), o.optString("nom"),
                o.optString("ident"), o.optBoolean("garde"), o.optBoolean("empreinte")))
        }
        return if (out.isEmpty()) listOf(Compte("c1", "", "", false, false)) else out
    }

    /** Le compte en cours sur ce serveur (premier compte si jamais choisi). */
    fun compteActuel(sid: String): Compte {
        val liste = comptes(sid)
        val choisi = prefs.getString("compte_$sid", null)
        // Falls back to the first account when none was chosen or the chosen one is gone.
        return liste.firstOrNull { it.id == choisi } ?: liste[0]
    }

    fun choisirCompte(sid: String, cid: String) {
        prefs.edit().putString("compte_$sid", cid).apply()
    }

    fun enregistrerCompte(sid: String, c: Compte): Compte {
        val liste = comptes(sid).toMutableList()
        val edit = prefs.edit()
        val enregistre: Compte
        if (c.id.isNotEmpty()) {
            enregistre = c
            val i = liste.indexOfFirst { it.id == c.id }
            if (i >= 0) liste[i] = c else liste.add(c)
        } else {
            // The per-server counter defaults to 2 because "c1" is the implicit default account.
            // On a fresh server, the first new account becomes c2, and the default c1 is written
            // alongside it.
            val n = prefs.getInt("suivant_c_$sid", 2)
            edit.putInt("suivant_c_$sid", n + 1)
            enregistre = c.copy(id = "c$n")
            liste.add(enregistre)
        }
        edit.putString("comptes_$sid", JSONArray(liste.map { it.enJson() }).toString()).apply()
        return enregistre
    }

    fun supprimerCompte(sid: String, cid: String) {
        var liste = comptes(sid).filter { it.id != cid }
        val edit = prefs.edit().remove(cleStockage(sid, cid)).remove("mdp_${sid}_$cid")
        // The replacement account takes the next counter id, not "c1", so its storage key includes
        // its account id.
        if (liste.isEmpty()) {
            // Un serveur a toujours au moins un compte.
            val n = prefs.getInt("suivant_c_$sid", 2)
            edit.putInt("suivant_c_$sid", n + 1)
            liste = listOf(Compte("c$n", "", "", false, false))
        }
        edit.putString("comptes_$sid", JSONArray(liste.map { it.enJson() }).toString())
        // When the deleted account was the chosen one, the choice moves to the first remaining
        // account.
        if (prefs.getString("compte_$sid", null) == cid) edit.putString("compte_$sid", liste[0].id)
        edit.apply()
        oublierCleMdp(sid, cid)
    }

    /** Libellé de la liste : « identifiant · serveur », « compte · serveur » ou juste le serveur. */
    fun libelle(sid: String, cid: String): String {
        // Unknown server gives an empty string and unknown account gives the server name; the
        // account name wins over the identifier.
        val s = liste().firstOrNull { it.id == sid } ?: return ""
        val c = comptes(sid).firstOrNull { it.id == cid } ?: return s.nom
        val ident = c.nom.ifBlank { c.ident }
        return if (ident.isBlank()) s.nom else "$ident · ${s.nom}"
    }

    /** Nombre total de couples (serveur × compte). Au moins 1 par serveur. */
    fun nombreDeComptes(): Int =
        liste().sumOf { s -> comptes(s.id).count { it.ident.isNotBlank() }.coerceAtLeast(1) }

    // -- Stockage local, un par compte ------------------------------------
    // Le premier compte garde la clé sans id de compte.

    private fun cleStockage(sid: String, cid: String) =
        if (cid == "c1") "stockage_$sid" else "stockage_${sid}_$cid"

    fun stockage(sid: String, cid: String): String? {
        // Decryption failure, such as a lost key or altered text, returns null rather than the raw
        // value.
        val brut = prefs.getString(cleStockage(sid, cid), null) ?: return null
        // Format en clair : on le relit tel quel, et on le chiffre au passage.
        if (!brut.startsWith(PREFIXE)) {
            // Unprefixed text is returned as stored and re-saved encrypted; if encryption fails,
            // the plaintext stays in place.
            garderStockage(sid, cid, brut)
            return brut
        }
        return dechiffrerTexte(brut, ALIAS_COPIE)
    }

    fun garderStockage(sid: String, cid: String, json: String) {
        // When encryption fails nothing is written, so the previous value remains.
        val brut = chiffrerTexte(json, ALIAS_COPIE) ?: return
        prefs.edit().putString(cleStockage(sid, cid), brut).apply()
    }

    fun oublierStockage(sid: String, cid: String) {
        prefs.edit().remove(cleStockage(sid, cid)).apply()
    }

    // -- Mot de passe, un par compte --------------------------------------
    // Chiffré dans le téléphone.

    fun mdpChiffre(sid: String, cid: String): String? =
        prefs.getString("mdp_${sid}_$cid", null)

    fun garderMdpChiffre(sid: String, cid: String, texte: String) {
        // Stores the text exactly as given, without encrypting it here.
        prefs.edit().putString("mdp_${sid}_$cid", texte).apply()
    }

    fun garderMdp(sid: String, cid: String, mdp: String): Boolean {
        // Returns false and stores nothing when encryption fails.
        val brut = chiffrerTexte(mdp, ALIAS_MDP) ?: return false
        garderMdpChiffre(sid, cid, brut)
        return true
    }

    fun lireMdp(sid: String, cid: String): String? {
        val brut = mdpChiffre(sid, cid) ?: return null
        // Seul le format chiffré se relit ici.
        if (!brut.startsWith(PREFIXE)) return null
        return dechiffrerTexte(brut, ALIAS_MDP)
    }

    fun oublierMdp(sid: String, cid: String) {
        // Only this account's aliasEmpreinte key is deleted; the shared ALIAS_MDP key stays for
        // the other accounts.
        prefs.edit().remove("mdp_${sid}_$cid").apply()
        oublierCleMdp(sid, cid)
    }

    /** Efface du Keystore la clé d'empreinte de ce compte. */
    private fun oublierCleMdp(sid: String, cid: String) {
        // Any Keystore failure, including a missing entry, is ignored.
        try {
            KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
                deleteEntry(aliasEmpreinte(sid, cid))
            }
        } catch (_: Exception) {
        }
    }

    /**
     * Each call gets a fresh IV from the cipher, so encrypting the same text twice gives different
     * output. Any exception, including one from cle(), yields null.
     */
    private fun chiffrerTexte(texte: String, alias: String): String? = try {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, cle(alias))
        val iv = b64(cipher.iv)
        val corps = b64(cipher.doFinal(texte.toByteArray(Charsets.UTF_8)))
        "$PREFIXE$iv:$corps"
    } catch (_: Exception) { null }

    private fun dechiffrerTexte(brut: String, alias: String): String? = try {
        // Base64 output contains no colon, so the split gives exactly IV and body. Malformed input
        // throws, and the catch turns that into null.
        val bouts = brut.removePrefix(PREFIXE).split(":").map { Base64.decode(it, Base64.NO_WRAP) }
        val iv = bouts[0]
        val corps = bouts[1]
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The 128-bit tag length must match what encryption produced; a wrong key or altered body
        // makes doFinal throw.
        cipher.init(Cipher.DECRYPT_MODE, cle(alias), GCMParameterSpec(128, iv))
        String(cipher.doFinal(corps), Charsets.UTF_8)
    } catch (_: Exception) { null }

    /**
     * Returns the AES key stored under the alias, or creates a 256-bit GCM key without padding on
     * first use. One key per alias is shared by every account that uses it. Exceptions propagate
     * to the callers' catch blocks. With empreinte, a new key asks for the user's authentication.
     */
    fun cle(alias: String, empreinte: Boolean = false): SecretKey {
        val magasin = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (magasin.getKey(alias, null) as? SecretKey)?.let { return it }
        val g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        g.init(KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256).setUserAuthenticationRequired(empreinte).build())
        return g.generateKey()
    }

    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)

    /**
     * These field names must match what liste() and comptes() read back.
     */
    private fun Serveur.enJson() =
        JSONObject().put("id", id).put("nom", nom)
            .put("adresses", JSONArray(adresses)).put("auto", auto)

    private fun Compte.enJson() =
        JSONObject().put("id", id).put("nom", nom).put("ident", ident)
            .put("garde", garde).put("empreinte", empreinte)

    companion object {
        fun cle(sid: String, cid: String) = "$sid/$cid"
        // Gives each account its own Keystore alias, separate from ALIAS_MDP; oublierCleMdp
        // deletes it.
        fun aliasEmpreinte(sid: String, cid: String) = "assai_mdp_${sid}_$cid"
        private const val ALIAS_MDP = "assai_mdp_comptes"
        const val NOM_REPRIS = "Mon serveur AssAI"
        // Préfixe des textes chiffrés, pour les distinguer des textes en clair.
        const val PREFIXE = "c1:"
        const val PREFIXE_EMPREINTE = "e1:"
        private const val ALIAS_COPIE = "assai_copie_page"
    }
}
