// Stand-in for the site's API server, which can't be had here: a small working server on a free port of 127.0.0.1
// that answers every AppApi call from stubs/data.json (paths there are relative to config.web_url). Logins, tokens
// and favourites live in memory. It answers unpaid: no user is VIP or unlimited.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class StubApiServer(dataFile: File = File("stubs/data.json")) : AutoCloseable {
    private class Refused(val status: Int, message: String) : Exception(message)

    private val data = Json.parseToJsonElement(dataFile.readText()).jsonObject
    private val site = data.getValue("config").jsonObject.string("web_url")
    private val posts = list("posts")
    private val cosers = list("cosers")
    private val users = list("users")
    private val sessions = ConcurrentHashMap<String, JsonObject>()
    private val favorites = users.associate { it.int("id") to it.getValue("favorites").jsonArray.map { id -> id.jsonPrimitive.int }.toMutableSet() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun list(key: String) = data.getValue(key).jsonArray.map { JsonObject(it.jsonObject.mapValues { (_, v) -> absolute(v) }) }

    private fun absolute(value: JsonElement) =
        if (value is JsonPrimitive && value.isString && value.content.startsWith("/")) JsonPrimitive(site + value.content.drop(1)) else value

    private fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content
    private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (refused: Refused) {
            refused.status to buildJsonObject { put("message", refused.message) }
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange): JsonElement {
        val path = exchange.requestURI.path.removePrefix("/api/")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val id = path.substringAfter('/', "").toIntOrNull()
        return when {
            path == "config" -> data.getValue("config")
            path == "discover" -> page(posts, query)
            path == "cosers" -> query["keyword"].orEmpty().trim().let { keyword ->
                page(cosers.filter { it.string("name").contains(keyword, true) || it.string("title").contains(keyword, true) }, query)
            }
            path.startsWith("cosers/") -> cosers.firstOrNull { it.int("id") == id }
                ?.let { JsonObject(it + ("works" to JsonArray(it.getValue("works").jsonArray.map { w -> post(w.jsonPrimitive.int) }))) }
                ?: throw Refused(404, "找不到该 Coser")
            path == "hot-videos" -> hotVideos(exchange)
            path == "notifications/digest" -> buildJsonObject {
                put("generated_at", java.time.Instant.now().toString())
                put("items", JsonArray(posts.sortedByDescending { it.string("published_at") }.take(query["limit"]?.toIntOrNull() ?: 6)))
            }
            path == "auth/login" -> login(Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject)
            path == "auth/logout" -> {
                user(exchange)
                sessions.remove(bearer(exchange))
                buildJsonObject { put("success", true) }
            }
            path == "me" -> profile(user(exchange))
            path == "favorites" -> favoriteIds(user(exchange)).let { ids ->
                buildJsonObject { put("items", JsonArray(ids.map { post(it) })); put("total", ids.size) }
            }
            path.startsWith("favorites/") && id != null -> {
                val ids = favoriteIds(user(exchange))
                post(id)
                if (exchange.requestMethod == "DELETE") ids.remove(id) else ids.add(id)
                buildJsonObject { put("success", true); put("post_id", id); put("favorited", id in ids); put("favorite_count", ids.size) }
            }
            else -> throw Refused(404, "no such call: $path")
        }
    }

    private fun page(items: List<JsonObject>, query: Map<String, String>): JsonObject {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = query["per_page"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        return buildJsonObject {
            put("items", JsonArray(items.drop((page - 1) * perPage).take(perPage)))
            put("page", page)
            put("per_page", perPage)
            put("has_more", page * perPage < items.size)
            put("total", items.size)
        }
    }

    private fun post(id: Int) = posts.firstOrNull { it.int("id") == id } ?: throw Refused(404, "找不到该内容")

    private fun bearer(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun userOrNull(exchange: HttpExchange): JsonObject? =
        bearer(exchange)?.let { sessions[it] ?: throw Refused(401, "登录已失效，请重新登录") }

    private fun user(exchange: HttpExchange) = userOrNull(exchange) ?: throw Refused(401, "请先登录")

    private fun favoriteIds(user: JsonObject) = favorites.getValue(user.int("id"))

    private fun profile(user: JsonObject) = JsonObject(
        user - "password" - "favorites" + ("favorite_count" to JsonPrimitive(favoriteIds(user).size))
    )

    private fun login(request: JsonObject): JsonObject {
        val username = request["username"]?.jsonPrimitive?.content.orEmpty()
        val password = request["password"]?.jsonPrimitive?.content.orEmpty()
        if (username.isBlank() || password.isEmpty()) throw Refused(422, "请输入用户名和密码")
        val user = users.firstOrNull { it.string("username") == username && it.string("password") == password }
            ?: throw Refused(401, "用户名或密码错误")
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return buildJsonObject { put("token", token); put("user", profile(user)) }
    }

    private fun hotVideos(exchange: HttpExchange): JsonObject {
        val vip = (userOrNull(exchange)?.int("vip_level") ?: 0) > 0
        val items = list("hot_videos")
        return buildJsonObject {
            put("updated_at", java.time.Instant.now().toString())
            put("access", buildJsonObject { put("daily_limit", data.getValue("hot_daily_limit").jsonPrimitive.int); put("unlimited", false); put("is_vip", vip) })
            put("total", items.size)
            put("returned", items.size)
            put("items", JsonArray(items))
        }
    }
}
