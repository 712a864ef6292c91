/*
 * Keeps one long-lived ntfy JSON stream open per group of subscribed accounts and turns each
 * received message into a notification for the matching accounts. Each start command rereads the
 * subscriptions from Ecoute and reduces them to a map from group to a sorted, comma-joined topic
 * list. It stops flows whose topics changed or vanished and starts a Flux thread for each group
 * that has none. Each thread loops: connect, read events until the stream ends or fails, mark the
 * group disconnected, wait DELAI, and connect again. Ecoute.connectes is shared between the
 * threads and notification(), and the stored last id both resumes a stream with since= and skips a
 * repeated message.
 */
package com.norvazo.assai

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

// Écoute ntfy au premier plan : un flux par groupe (serveur ntfy et jeton) des comptes abonnés.
class EcouteService : Service() {

    /**
     * Keyed by group; each Flux remembers the topic string it was started with. Flux threads read
     * the keys through notification() while the main thread adds and removes entries, so the map
     * must tolerate concurrent access.
     */
    private val flux = ConcurrentHashMap<String, Flux>()

    /**
     * Binding yields no binder; the service is driven only by start commands.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before startForeground posts on it; a repeat call with the same
        // id does not create a second channel.
        nm.createNotificationChannel(NotificationChannel(CANAL, getString(R.string.ecoute_canal),
            NotificationManager.IMPORTANCE_LOW))
        // From Q the typed overload declares the data-sync foreground type; older releases take
        // the untyped call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID_NOTIF, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        else startForeground(ID_NOTIF, notification())

        // Les abonnements sont relus : un groupe dont les sujets ont changé repart, ceux qui n'ont
        // plus d'abonné s'arrêtent.
        val groupes = Ecoute.abonnements(this).values.groupBy(Ecoute::groupe)
            .mapValues { (_, l) -> l.map { it.sujet }.distinct().sorted().joinToString(",") }
        // Example: a group on topics b and a is running "a,b"; if an account adds topic c the
        // string becomes "a,b,c", the old thread is stopped here, and the loop below starts a new
        // one. A vanished group gives null, which never equals a string, so it stops too.
        for ((g, f) in flux) if (groupes[g] != f.sujets) flux.remove(g)?.arreter()
        // Every flow has already been stopped above, so stopping the service leaves no thread
        // behind; NOT_STICKY keeps the system from recreating it.
        if (groupes.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Unchanged groups keep their running connection. STICKY lets the system restart the
        // service, and the restart rereads the subscriptions.
        for ((g, sujets) in groupes) if (!flux.containsKey(g)) flux[g] = Flux(g, sujets).also { it.start() }
        return START_STICKY
    }

    override fun onDestroy() {
        // Each arreter() also drops its group from Ecoute.connectes.
        for (f in flux.values) f.arreter()
        flux.clear()
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Shows the connected text only when at least one flow exists and every group is open.
        // Example: groups A and B with only A open gives the reconnecting text.
        val connecte = flux.isNotEmpty() && flux.keys.all { it in Ecoute.connectes }
        return Notification.Builder(this, CANAL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (connecte) R.string.ecoute_connecte else R.string.ecoute_reconnexion))
            .setOngoing(true)
            .build()
    }

    /**
     * Posts under ID_NOTIF again, replacing the foreground notification; called from Flux threads
     * when a group connects or drops.
     */
    private fun actualiser() {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).notify(ID_NOTIF, notification())
    }

    // Les comptes abonnés à ce groupe.
    private fun comptes(g: String) = Ecoute.abonnements(this).filterValues { Ecoute.groupe(it) == g }

    /**
     * One thread per group, named after it; sujets stays readable so onStartCommand can compare it
     * with the current topics.
     */
    private inner class Flux(private val g: String, val sujets: String) : Thread("ecoute-$g") {
        /**
         * Written by arreter() on the main thread and read by this thread's loops, hence volatile.
         */
        @Volatile private var actif = true

        // Le flux en cours se termine à sa prochaine ligne, sans rien en faire.
        fun arreter() {
            actif = false
            Ecoute.connectes.remove(g)
            // The interrupt cuts short the DELAI sleep in run(); a blocked socket read does not
            // react to it, which is why the stream only stops at its next line.
            interrupt()
        }

        override fun run() {
            while (actif) {
                val abonnes = comptes(g)
                // The thread ends on its own once the group has no accounts left.
                if (abonnes.isEmpty()) break
                try {
                    // Any failure (connection refused, read timeout, malformed URL) is swallowed
                    // so the loop moves on to the reconnect steps.
                    lire(abonnes)
                } catch (e: Exception) {
                }
                // A stop during lire() skips the cleanup and wait; arreter() has already removed
                // the group from connectes.
                if (!actif) break
                Ecoute.connectes.remove(g)
                // After the stream ends or fails, listeners and the foreground text learn the
                // group is down before the wait.
                Pousse.signaler()
                actualiser()
                try {
                    // Example: a dropped stream reconnects about 5 s later. A refused token also
                    // returns here, so the refusal is noted again on each attempt.
                    sleep(DELAI)
                } catch (e: InterruptedException) {
                }
            }
        }

        private fun lire(abonnes: Map<String, Ecoute.Config>) {
            // Server and token for the whole group are taken from its first account.
            val cfg = abonnes.values.first()
            val depuis = Ecoute.depuis(this@EcouteService, g)
            val lien = "${cfg.serveur}/$sujets/json" +
                if (depuis.isEmpty()) "" else "?since=" + URLEncoder.encode(depuis, "UTF-8")
            val c = URL(lien).openConnection() as HttpURLConnection
            if (cfg.jeton.isNotEmpty()) c.setRequestProperty("Authorization", "Bearer ${cfg.jeton}")
            // A socket silent for DELAI_LECTURE throws, which sends run() back through
            // reconnection.
            c.readTimeout = DELAI_LECTURE
            // Reading the response code opens the connection; a network failure throws here and is
            // caught in run().
            val code = c.responseCode
            // A refusal is recorded on every account of the group and nothing is read; run() then
            // waits and retries.
            if (code == 401 || code == 403) {
                for (cle in abonnes.keys) Pousse.noterErreur(this@EcouteService, cle, getString(R.string.ecoute_refuse))
                return
            }
            // useLines closes the reader when the loop finishes or returns; each line is one JSON
            // event.
            c.inputStream.bufferedReader().useLines { lignes ->
                for (l in lignes) {
                    // Checked before each line, so a stop takes effect at the next line without
                    // handling it.
                    if (!actif) return
                    evenement(l)
                }
            }
        }

        private fun evenement(ligne: String) {
            // Lines that are not JSON objects are ignored.
            val j = try { JSONObject(ligne) } catch (e: Exception) { return }
            when (j.optString("event")) {
                "open" -> {
                    // The "open" event is what marks a group connected; the notification and page
                    // listeners are told at once.
                    Ecoute.connectes.add(g)
                    Pousse.signaler()
                    actualiser()
                }
                "message" -> {
                    val id = j.optString("id")
                    // A message whose id equals the last one handled is dropped, so it is never
                    // shown twice.
                    if (id == Ecoute.dernier(this@EcouteService, g)) return
                    val texte = Pousse.texte(this@EcouteService, j.optString("message").toByteArray(Charsets.UTF_8))
                    for ((cle, cfg) in comptes(g))
                        // One stream carries several topics; only accounts subscribed to this
                        // message's topic get a notification.
                        if (cfg.sujet == j.optString("topic")) Pousse.montrer(this@EcouteService, cle, texte)
                    // Both marks are saved after showing: dernier guards against a repeat, depuis
                    // is where the next connection resumes.
                    Ecoute.noterDernier(this@EcouteService, g, id)
                    Ecoute.noterDepuis(this@EcouteService, g, id)
                }
            }
        }
    }

    companion object {
        /**
         * Same id for startForeground and actualiser(), so each update replaces the one foreground
         * notification.
         */
        private const val CANAL = "ecoute"
        private const val ID_NOTIF = 1
        // Attente avant de se reconnecter.
        private const val DELAI = 5_000L
        // ntfy envoie un keepalive toutes les 45 s : sans rien pendant 2 min, le flux est perdu.
        private const val DELAI_LECTURE = 120_000
    }
}
