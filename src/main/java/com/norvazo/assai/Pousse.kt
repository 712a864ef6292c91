package com.norvazo.assai

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.unifiedpush.android.connector.UnifiedPush

// Notifications poussées par compte (UnifiedPush ou écoute), avec leurs réglages.
object Pousse {
    const val EXTRA_COMPTE = "assai_compte"

    // Appelé à chaque changement d'état des notifications poussées.
    @Volatile
    var ecouteur: (() -> Unit)? = null

    /**
     * Channel id; a different value would create a separate channel.
     */
    private const val CANAL = "assai"
    // Longueur maximale du texte notifié.
    private const val LONGUEUR_MAX = 200

    /**
     * Every per-account setting lives in this one file as "<name>_<key>", which cleDe scans.
     */
    private fun prefs(c: Context) =
        c.getSharedPreferences("pousse", Context.MODE_PRIVATE)

    // Reporte les anciens réglages globaux sur le compte actuel (ou le premier), puis les efface.
    fun migrer(c: Context) {
        val ancien = prefs(c)
        val ancienEcoute = c.getSharedPreferences("ecoute", Context.MODE_PRIVATE)
        // With no old global setting left, there is nothing to carry over.
        if (!ancien.contains("mode") && !ancien.contains("adresse")
            && !ancienEcoute.contains("serveur")
        ) return

        val bd = Serveurs(c)
        val serveur = bd.actuel() ?: bd.liste().firstOrNull()
        if (serveur != null) {
            // The account key suffixes each per-account entry, for example "mode_<key>".
            val cleCompte = Serveurs.cle(serveur.id, bd.compteActuel(serveur.id).id)
            val e = ancien.edit()
            ancien.getString("mode", null)?.let { e.putString("mode_$cleCompte", it) }
            // L'ancienne adresse relève de l'instance UnifiedPush « default ».
            ancien.getString("adresse", null)?.let {
                e.putString("adresse_$cleCompte", it).putString("instance_$cleCompte", "default")
            }
            ancien.getString("erreur", null)?.let { e.putString("erreur_$cleCompte", it) }
            e.apply()
            Ecoute.migrer(c, cleCompte)
        }
        // Old keys are removed even when no server exists, so they are dropped rather than kept.
        ancien.edit().remove("mode").remove("adresse").remove("erreur").apply()
    }

    // Adresse UnifiedPush notée pour le compte, ou "".
    fun adresse(c: Context, cle: String) = prefs(c).getString("adresse_$cle", "").orEmpty()

    // Vrai si l'appli peut afficher une notification.
    fun permis(c: Context): Boolean {
        // La permission n'est demandée qu'à partir d'Android 13.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return false
        return NotificationManagerCompat.from(c).areNotificationsEnabled()
    }

    // Les distributeurs UnifiedPush présents sur l'appareil, hors cette appli.
    fun distributeurs(c: Context): List<String> = try {
        UnifiedPush.getDistributors(c).filter { it != c.packageName }
    } catch (e: Exception) {
        emptyList()
    }

    // Mode du compte ("ecoute", "ntfy"), ou "" s'il n'est pas encore choisi.
    fun mode(c: Context, cle: String) =
        prefs(c).getString("mode_$cle", "").orEmpty()

    fun choisirMode(c: Context, cle: String, m: String) {
        prefs(c).edit().putString("mode_$cle", m).apply()
    }

    fun erreur(c: Context, cle: String) = prefs(c).getString("erreur_$cle", "").orEmpty()

    fun effacerErreur(c: Context, cle: String) {
        prefs(c).edit().remove("erreur_$cle").apply()
    }

    // Nom de l'instance UnifiedPush du compte (repli : la clé).
    fun instance(c: Context, cle: String): String =
        prefs(c).getString("instance_$cle", null) ?: cle

    // Clé du compte rattaché à l'instance UnifiedPush donnée (repli : l'instance elle-même).
    fun cleDe(c: Context, instance: String): String =
        prefs(c).all.entries
            .firstOrNull { it.key.startsWith("instance_") && it.value == instance }
            ?.key?.removePrefix("instance_") ?: instance

    // État des notifications poussées pour le compte.
    fun etat(c: Context, cle: String): JSONObject =
        JSONObject()
            .put("disponible", true)
            .put("ecoute", true)
            .put("mode", mode(c, cle))
            .put("connecte", Ecoute.connecte(c, cle))
            .put("batterie", try { Ecoute.batterieLibre(c) } catch (e: Exception) { true })
            .put("distributeurs", distributeurs(c).size)
            .put("distributeur", (try { UnifiedPush.getAckDistributor(c) } catch (e: Exception) { null }).orEmpty())
            .put("adresse", adresse(c, cle))
            .put("erreur", erreur(c, cle))
            .put("permission", permis(c))

    // Note une nouvelle adresse UnifiedPush : le compte passe en mode « ntfy ».
    fun noterAdresse(c: Context, cle: String, url: String) {
        // Leaving listening mode stops listening for this account before the switch to ntfy.
        if (mode(c, cle) == "ecoute") Ecoute.retirer(c, cle)
        // Storing an address always sets ntfy mode and clears the previous error.
        prefs(c).edit().putString("adresse_$cle", url)
            .putString("mode_$cle", "ntfy").remove("erreur_$cle").apply()
        signaler()
    }

    fun noterErreur(c: Context, cle: String, erreur: String) {
        prefs(c).edit().putString("erreur_$cle", erreur).apply()
        signaler()
    }

    // Efface l'adresse et l'instance du compte ; en mode « ntfy », aussi le mode et l'erreur.
    fun oublier(c: Context, cle: String) {
        val e = prefs(c).edit()
            .remove("adresse_$cle")
            .remove("instance_$cle")
        // In any other mode, the mode and its error are kept.
        if (mode(c, cle) == "ntfy") e.remove("mode_$cle").remove("erreur_$cle")
        e.apply()
        signaler()
    }

    // Désinscrit l'instance auprès du distributeur, puis oublie le compte.
    fun couper(c: Context, cle: String) {
        try {
            // Unregisters under the stored instance name, which can differ from the key. A
            // migrated account uses "default". Failures are ignored so local state is still
            // forgotten.
            UnifiedPush.unregister(c, instance(c, cle))
        } catch (e: Exception) {
        }
        oublier(c, cle)
    }

    // Efface tout ce qui concerne le compte, y compris sa notification affichée.
    fun toutOublier(c: Context, cle: String) {
        // Only an account with an address is unregistered. The edit below then clears every
        // remaining per-account entry.
        if (adresse(c, cle).isNotEmpty()) couper(c, cle)
        Ecoute.retirer(c, cle)
        prefs(c).edit().remove("mode_$cle").remove("erreur_$cle")
            .remove("adresse_$cle").remove("instance_$cle").apply()
        try {
            val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Cancels with the same id as montrer, so only this account's notification goes.
            nm.cancel(idNotif(cle))
        } catch (e: Exception) {
        }
    }

    // Prévient l'écouteur d'un changement d'état.
    fun signaler() {
        try {
            // Listener exceptions are swallowed so a failing ecouteur never breaks the caller.
            ecouteur?.invoke()
        } catch (e: Exception) {
        }
    }

    // Texte de la notification tiré du contenu reçu.
    fun texte(c: Context, contenu: ByteArray): String {
        // Malformed UTF-8 bytes become replacement characters here instead of throwing.
        val brut = String(contenu, Charsets.UTF_8)
        // Les caractères de contrôle sont remplacés par des espaces.
        val net = brut.replace(Regex("[\\u0000-\\u001F\\u007F]+"), " ").trim()
        if (net.isEmpty()) return c.getString(R.string.pousse_nouveau)
        // The cut to LONGUEUR_MAX characters happens after trimming, so the result is never blank.
        return net.take(LONGUEUR_MAX)
    }

    // Identifiant de notification stable pour chaque compte.
    private fun idNotif(cle: String) =
        1000 + ((cle.hashCode() and 0x7fffffff) % 100000)

    fun montrer(c: Context, cle: String, texte: String) {
        // Without permission nothing is posted and the channel is not created.
        if (!permis(c)) return

        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CANAL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CANAL, c.getString(R.string.pousse_canal),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }
        // Avec plusieurs comptes, le titre nomme le compte ; sinon, juste "AssAI".
        // La clé a la forme "serveurId/compteId".
        val bd = Serveurs(c)
        // "3/7" gives server "3" and account "7". A key without "/" gives an empty account id.
        val (idServeur, idCompte) = cle.split("/").let {
            (it.getOrNull(0) ?: "") to (it.getOrNull(1) ?: "")
        }
        val titre = if (bd.nombreDeComptes() > 1)
            bd.libelle(idServeur, idCompte).ifBlank { "AssAI" }
        else "AssAI"

        // Un appui ouvre l'appli sur le compte concerné.
        val intention = PendingIntent.getActivity(
            c, idNotif(cle),
            Intent(c, MainActivity::class.java)
                .putExtra(EXTRA_COMPTE, cle)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The tap intent uses idNotif as its request code, so each account keeps its own extra.
        // FLAG_UPDATE_CURRENT refreshes that extra.
        val notif = NotificationCompat.Builder(c, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(titre)
            .setContentText(texte)
            .setStyle(NotificationCompat.BigTextStyle().bigText(texte))
            .setContentIntent(intention)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .build()
        try {
            // The id lies in 1000..100999 because the sign bit is masked first. For hash -1: 1000
            // + 2147483647 % 100000 = 84647. Different keys can share an id.
            nm.notify(idNotif(cle), notif)
        } catch (e: SecurityException) {
            // Permission retirée depuis la vérification.
        }
    }
}
