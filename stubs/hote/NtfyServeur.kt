/*
 * Stand-in for an ntfy server, which the registries do not serve. On 127.0.0.1:
 * - POST or PUT /{topic} publishes the body as a message and answers its JSON (id, time, event
 *   "message", topic, message);
 * - GET /{topics}/json streams newline-delimited JSON: an "open" event, the kept messages after
 *   since=<message id> (or all of them with since=all), then each new message of those topics,
 *   and a keepalive when nothing came for a while.
 * Started with a token, it answers 401 to a request without a Bearer token and 403 to a wrong one.
 * Messages are kept in memory while the object lives, also across arreter() and demarrer().
 */
package com.norvazo.assai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class NtfyServeur(private var port: Int = 0, private val jeton: String = "") {

    private class Message(val id: String, val topic: String, val json: String)

    private class Abonne(val topics: List<String>) {
        val file = LinkedBlockingQueue<Message>()
    }

    private val messages = mutableListOf<Message>()
    private val abonnes = CopyOnWriteArrayList<Abonne>()
    private val alea = SecureRandom()
    private var http: HttpServer? = null

    val adresse get() = "http://127.0.0.1:$port"

    fun demarrer(): NtfyServeur {
        val h = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        h.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        h.createContext("/") { ex ->
            try {
                traiter(ex)
            } catch (e: IOException) {
                // Le client est parti.
            } finally {
                ex.close()
            }
        }
        h.start()
        http = h
        port = h.address.port
        return this
    }

    // Ferme aussi les flux en cours.
    fun arreter() {
        http?.stop(0)
        http = null
    }

    private fun traiter(ex: HttpExchange) {
        val auth = ex.requestHeaders.getFirst("Authorization")
        if (jeton.isNotEmpty() && auth == null) return repondre(ex, 401, erreur(401, "unauthorized"))
        if (jeton.isNotEmpty() && auth != "Bearer $jeton") return repondre(ex, 403, erreur(403, "forbidden"))
        val chemin = ex.requestURI.path.trim('/')
        when {
            ex.requestMethod in listOf("POST", "PUT") && chemin.isNotEmpty() && '/' !in chemin -> publier(ex, chemin)
            ex.requestMethod == "GET" && chemin.endsWith("/json") -> {
                val since = (ex.requestURI.rawQuery ?: "").split("&")
                    .firstOrNull { it.startsWith("since=") }?.let { URLDecoder.decode(it.removePrefix("since="), "UTF-8") }
                ecouter(ex, chemin.removeSuffix("/json").split(","), since)
            }
            else -> repondre(ex, 404, erreur(404, "not found"))
        }
    }

    private fun publier(ex: HttpExchange, topic: String) {
        val corps = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val m = evenement("message", topic).put("message", corps).let { Message(it.getString("id"), topic, it.toString()) }
        synchronized(this) {
            messages.add(m)
            for (a in abonnes) if (topic in a.topics) a.file.add(m)
        }
        repondre(ex, 200, m.json)
    }

    private fun ecouter(ex: HttpExchange, topics: List<String>, since: String?) {
        val a = Abonne(topics)
        val rejoues = synchronized(this) {
            abonnes.add(a)
            val debut = when (since) {
                null -> messages.size
                "all" -> 0
                else -> messages.indexOfFirst { it.id == since } + 1
            }
            messages.drop(debut).filter { it.topic in topics }
        }
        try {
            ex.responseHeaders.add("Content-Type", "application/x-ndjson; charset=utf-8")
            ex.sendResponseHeaders(200, 0)
            val sortie = ex.responseBody
            fun ecrire(ligne: String) {
                sortie.write((ligne + "\n").toByteArray(Charsets.UTF_8))
                sortie.flush()
            }
            ecrire(evenement("open", topics.joinToString(",")).toString())
            for (m in rejoues) ecrire(m.json)
            while (true) {
                val m = a.file.poll(KEEPALIVE, TimeUnit.SECONDS)
                ecrire(m?.json ?: evenement("keepalive", topics.joinToString(",")).toString())
            }
        } finally {
            abonnes.remove(a)
        }
    }

    private fun evenement(type: String, topic: String) = JSONObject()
        .put("id", (1..12).map { CARACTERES[alea.nextInt(CARACTERES.length)] }.joinToString(""))
        .put("time", System.currentTimeMillis() / 1000).put("event", type).put("topic", topic)

    private fun erreur(code: Int, texte: String) = JSONObject().put("http", code).put("error", texte).toString()

    private fun repondre(ex: HttpExchange, code: Int, corps: String) {
        val octets = (corps + "\n").toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, octets.size.toLong())
        ex.responseBody.write(octets)
    }

    companion object {
        private const val CARACTERES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        private const val KEEPALIVE = 30L
    }
}

// Lancement : [port, 8080 par défaut] [jeton].
fun main(args: Array<String>) {
    val serveur = NtfyServeur(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: "").demarrer()
    println("ntfy (stand-in) sur ${serveur.adresse}")
    Thread.sleep(Long.MAX_VALUE)
}
