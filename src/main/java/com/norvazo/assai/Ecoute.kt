package com.norvazo.assai

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.PowerManager
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

// Abonnements ntfy par compte, mémorisés dans les préférences « ecoute ».
object Ecoute {
    data class Config(val serveur: String, val sujet: String, val jeton: String)

    // Un sujet ntfy reste un chemin d'URL : validé contre les substitutions d'URL.
    private val SUJET = Regex("^[A-Za-z0-9_-]{1,64}$")

    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("ecoute", Context.MODE_PRIVATE)

    // Clé du compte → Config (préfs "abonnements", JSON).
    fun abonnements(c: Context): Map<String, Config> {
        /**
         * Unreadable stored JSON counts as no subscription rather than failing.
         */
        val j = try { JSONObject(prefs(c).getString("abonnements", "{}") ?: "{}") } catch (e: Exception) { JSONObject() }
        return j.keys().asSequence().mapNotNull { id ->
            val o = j.optJSONObject(id) ?: return@mapNotNull null
            val srv = o.optString("serveur")
            val suj = o.optString("sujet")
            // Entries lacking serveur or sujet are skipped; the token may be empty.
            if (srv.isEmpty() || suj.isEmpty()) null else id to Config(srv, suj, o.optString("jeton"))
        }.toMap()
    }

    private fun garder(c: Context, m: Map<String, Config>) {
        val j = JSONObject()
        for ((id, cfg) in m) j.put(id, JSONObject().put("serveur", cfg.serveur).put("sujet", cfg.sujet).put("jeton", cfg.jeton))
        prefs(c).edit().putString("abonnements", j.toString()).apply()
    }

    // Un flux par couple (serveur, jeton) : les comptes partageant un serveur
    // ntfy et un jeton partagent un même groupe.
    fun groupe(cfg: Config): String =
        "g" + Integer.toHexString("${cfg.serveur}\n${cfg.jeton}".hashCode())

    // Groupes dont le flux tient actuellement.
    val connectes: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // Le flux de ce compte tient-il ?
    fun connecte(c: Context, cle: String): Boolean {
        // Accounts without a subscription count as not connected.
        val g = abonnements(c)[cle]?.let(Ecoute::groupe) ?: return false
        return g in connectes
    }

    // Migration : l'ancien abonnement unique (préfs "serveur"/"sujet"/"jeton")
    // est rattaché à ce compte ; les anciennes clés sont effacées.
    fun migrer(c: Context, cle: String) {
        val p = prefs(c)
        val s = p.getString("serveur", "") ?: ""
        val t = p.getString("sujet", "") ?: ""
        if (s.isNotEmpty() && t.isNotEmpty()) {
            val jeton = p.getString("jeton", "") ?: ""
            garder(c, abonnements(c) + (cle to Config(s, t, jeton)))
        }
        // Old keys are removed even when incomplete, so the migration applies at most once; the
        // single "depuis" cursor is dropped too.
        p.edit().remove("serveur").remove("sujet").remove("jeton").remove("depuis").apply()
    }

    // Curseur de reprise (`since`) mémorisé par groupe.
    fun depuis(c: Context, g: String): String =
        prefs(c).getString("depuis_$g", "") ?: ""

    fun noterDepuis(c: Context, g: String, v: String) {
        // An empty cursor never overwrites the stored one.
        if (v.isNotEmpty()) prefs(c).edit().putString("depuis_$g", v).apply()
    }

    // Dernier message notifié, par groupe.
    fun dernier(c: Context, g: String): String =
        prefs(c).getString("dernier_$g", "") ?: ""

    fun noterDernier(c: Context, g: String, id: String) {
        prefs(c).edit().putString("dernier_$g", id).apply()
    }

    // Active ou reconfigure l'écoute pour CE compte. null = ok, sinon message
    // d'interface.
    fun activer(c: Context, cle: String, serveur: String, sujet: String, jeton: String): String? {
        val srv = serveur.trim().trimEnd('/')
        if (srv.length > 200 || !(srv.startsWith("https://") || srv.startsWith("http://"))) return "Adresse du serveur ntfy invalide"
        if (srv.any { it.isWhitespace() || it in "<>\"'?#@\\," }) return "Adresse du serveur ntfy invalide"
        if (!SUJET.matches(sujet)) return "Sujet invalide"
        // The token must be printable ASCII without spaces and at most 200 characters; an empty
        // token passes.
        if (jeton.length > 200 || jeton.any { it.code < 0x21 || it.code >= 0x7f }) return "Jeton invalide"
        val cfg = Config(srv, sujet, jeton)
        val actuel = abonnements(c)
        // Nothing to redo when this account already listens with the same settings on a live
        // stream, so it skips re-saving, cutting push and restarting the service.
        if (actuel[cle] == cfg && groupe(cfg) in connectes && Pousse.mode(c, cle) == "ecoute") return null
        garder(c, actuel + (cle to cfg))
        // L'écoute remplace la poussée déjà couplée à ce compte.
        if (Pousse.adresse(c, cle).isNotEmpty()) Pousse.couper(c, cle)
        Pousse.choisirMode(c, cle, "ecoute")
        Pousse.effacerErreur(c, cle)
        demarrer(c)
        Pousse.signaler()
        return null
    }

    // Désactive l'écoute d'un compte ; le service s'arrête s'il n'en reste aucune.
    fun retirer(c: Context, cle: String) {
        val actuel = abonnements(c)
        if (cle in actuel) garder(c, actuel - cle)
        if (Pousse.mode(c, cle) == "ecoute") Pousse.choisirMode(c, cle, "")
        Pousse.effacerErreur(c, cle)
        // Re-read after saving: once no account listens, connected groups are cleared and the
        // service is stopped.
        if (abonnements(c).isEmpty()) {
            connectes.clear()
            try { c.stopService(Intent(c, EcouteService::class.java)) } catch (e: Exception) {}
        } else demarrer(c)
        Pousse.signaler()
    }

    fun demarrer(c: Context) {
        // The service is only started while at least one subscription exists; start failures are
        // ignored.
        if (abonnements(c).isEmpty()) return
        try { ContextCompat.startForegroundService(c, Intent(c, EcouteService::class.java)) } catch (e: Exception) {}
    }

    // L'app est-elle exemptée de l'optimisation batterie ?
    fun batterieLibre(c: Context): Boolean =
        (c.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(c.packageName)
}
