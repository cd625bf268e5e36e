/*
 * Stand-in for the Meetix backend, which is not part of this project: a small HTTP server on this
 * machine, keeping all in memory, that answers the two calls the app makes. POST /register stores
 * the user under the request's Authorization token and answers a one-element list with its new id;
 * POST /upload stores multipart part "image" for that token's user and answers its id and url, where
 * GET serves it.
 * Started as the README says; the port is the first argument, 8080 by default, 0 for a free one.
 */
package meetix.backend

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class MeetixBackend(port: Int) {

    class User(val userId: Int, val name: Any, val gender: Any, val birthDate: Any, val images: MutableList<Image> = ArrayList())

    class Image(val id: Int, val url: String, @Transient val bytes: ByteArray)

    /** Registered users by access token. */
    val users = ConcurrentHashMap<String, User>()
    /** Every uploaded image; its id is its place here, from 1. */
    val images = ArrayList<Image>()
    private var lastUserId = 0
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port get() = server.address.port

    init {
        server.createContext("/register") { answer(it, register(it)) }
        server.createContext("/upload") { answer(it, upload(it)) }
        server.createContext("/images/") {
            val image = images.getOrNull((it.requestURI.path.substringAfterLast('/').toIntOrNull() ?: 0) - 1)
            if (image == null) answer(it, 404 to "no such image") else send(it, 200, image.bytes, "image/jpeg")
        }
        server.start()
    }

    private fun token(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization") ?: ""

    private fun register(exchange: HttpExchange): Pair<Int, Any> {
        val json = gson.fromJson(exchange.requestBody.reader(), Map::class.java) ?: emptyMap<String, Any>()
        val name = json["name"] ?: return 400 to "name is missing"
        val gender = json["gender"] ?: return 400 to "gender is missing"
        val birthDate = json["birth_date"] ?: return 400 to "birth_date is missing"
        val user = User(++lastUserId, name, gender, birthDate)
        users[token(exchange)] = user
        return 200 to listOf(user)
    }

    private fun upload(exchange: HttpExchange): Pair<Int, Any> {
        val user = users[token(exchange)] ?: return 401 to "no user for this token"
        val bytes = imagePart(exchange) ?: return 400 to "part \"image\" is missing"
        val id = images.size + 1
        val image = Image(id, "http://127.0.0.1:$port/images/$id", bytes)
        images.add(image)
        user.images.add(image)
        return 200 to image
    }

    /** The bytes of the multipart part named "image", or null when there is none. */
    private fun imagePart(exchange: HttpExchange): ByteArray? {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) {
            return null
        }
        // ISO-8859-1 maps each byte to one char, so the part's bytes come back unchanged.
        val body = String(exchange.requestBody.readBytes(), Charsets.ISO_8859_1)
        val part = body.split("--$boundary").firstOrNull { it.substringBefore("\r\n\r\n").contains("name=\"image\"") }
        return part?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
    }

    private fun answer(exchange: HttpExchange, result: Pair<Int, Any>) =
            send(exchange, result.first, gson.toJson(result.second).toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

fun main(args: Array<String>) {
    val backend = MeetixBackend(args.firstOrNull()?.toInt() ?: 8080)
    println("Meetix backend stand-in listening on http://127.0.0.1:${backend.port}/")
}
