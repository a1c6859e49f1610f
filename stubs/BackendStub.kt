// Stand-in for the app's backend server (network/ApiClient.kt), which can't be had here. It runs
// in-process on a loopback port for the start command and the tests, keeps everything in memory and
// speaks the JSON that ApiClient sends and decodes. The two AI endpoints are plain stand-ins that
// compute their answer from the request instead of asking a model.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serves every request through handle, which reads the body as a JSON object (a blank body counts
 * as an empty object), runs route while holding the stub's own lock so the in-memory maps see one
 * request at a time, and replies with JSON: a thrown Failure keeps its status and message, and any
 * other exception becomes a 400 "Bad request" error. Register and login mint a random token that
 * the tokens map ties to a user id, and caller and admin turn the Authorization header back into
 * that user, rejecting with 401 or, for non-admins, 403. Sync data and audit logs are kept per
 * user id, and deleting a user also drops its tokens and both sync entries. Instances come only
 * from start, which binds a free loopback port, and stop shuts the server down at once.
 */
class BackendStub private constructor(private val server: HttpServer) {

    private class User(val id: String, val name: String, val phone: String, val password: String,
                       var role: String, var status: String, val createdAt: String)

    private class Failure(val code: Int, message: String) : Exception(message)

    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()
    private val syncData = HashMap<String, JsonElement>()
    private val syncLogs = HashMap<String, JsonElement>()
    private var nextId = 1

    /** Base URL to hand to ApiClient, e.g. "http://127.0.0.1:41234". */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val (code, reply) = try {
            val body = ex.requestBody.readBytes().decodeToString()
            val json = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
            synchronized(this) { 200 to route(ex.requestMethod, ex.requestURI.path, json, ex.requestHeaders.getFirst("Authorization")) }
        } catch (f: Failure) {
            f.code to buildJsonObject { put("error", f.message) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", "Bad request: ${e.message}") }
        }
        val bytes = reply.toString().encodeToByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: JsonObject, auth: String?): JsonElement {
        val adminUser = Regex("/api/admin/users/([^/]+)").matchEntire(path)?.groupValues?.get(1)
        return when {
            method == "POST" && path == "/api/auth/register" -> register(body)
            method == "POST" && path == "/api/auth/login" -> login(body)
            method == "GET" && path == "/api/sync" -> caller(auth).let { u ->
                buildJsonObject { put("data", syncData[u.id] ?: JsonNull); put("auditLogs", syncLogs[u.id] ?: JsonArray(emptyList())) }
            }
            method == "POST" && path == "/api/sync" -> caller(auth).let { u ->
                syncData[u.id] = body["data"] ?: throw Failure(400, "data is required.")
                // The app sends its newest entries; those not held yet go before the kept log, newest first.
                val held = syncLogs[u.id]?.jsonArray.orEmpty()
                val fresh = body["auditLogs"]?.jsonArray.orEmpty().filter { e -> held.none { it.jsonObject["id"] == e.jsonObject["id"] } }
                syncLogs[u.id] = JsonArray(fresh + held)
                buildJsonObject { put("success", true); put("timestamp", Instant.now().toString()) }
            }
            method == "GET" && path == "/api/admin/users" -> admin(auth).let { buildJsonObject { put("users", JsonArray(users.values.map(::profile))) } }
            method == "PATCH" && adminUser != null -> admin(auth).let {
                val u = users[adminUser] ?: throw Failure(404, "User not found.")
                body.text("status")?.let { u.status = it }
                body.text("role")?.let { u.role = it }
                success()
            }
            method == "DELETE" && adminUser != null -> admin(auth).let {
                users.remove(adminUser) ?: throw Failure(404, "User not found.")
                tokens.values.removeAll { it == adminUser }
                syncData.remove(adminUser); syncLogs.remove(adminUser)
                success()
            }
            method == "POST" && path == "/api/voice-parse" -> buildJsonObject { put("parsed", parseVoice(body)) }
            method == "POST" && path == "/api/gemini/financial-advisor" -> buildJsonObject { put("result", advise(body)) }
            else -> throw Failure(404, "No route for $method $path")
        }
    }

    private fun register(body: JsonObject): JsonElement {
        val name = body.text("name").orEmpty().trim()
        val phone = body.text("phone").orEmpty().trim()
        val password = body.text("password").orEmpty()
        if (name.isEmpty() || phone.isEmpty() || password.isEmpty()) throw Failure(400, "Name, phone and password are required.")
        if (users.values.any { it.phone == phone }) throw Failure(409, "An account with this phone number already exists.")
        // The first account runs the place; everyone after it waits for an admin's approval.
        val first = users.isEmpty()
        val user = User("u${nextId++}", name, phone, password, if (first) "admin" else "user",
            if (first) "approved" else "pending", Instant.now().toString())
        users[user.id] = user
        return session(user)
    }

    private fun login(body: JsonObject): JsonElement {
        val user = users.values.firstOrNull { it.phone == body.text("phone")?.trim() && it.password == body.text("password") }
            ?: throw Failure(401, "Invalid phone number or password.")
        return session(user)
    }

    private fun session(user: User): JsonElement {
        val token = UUID.randomUUID().toString()
        tokens[token] = user.id
        return buildJsonObject { put("token", token); put("user", profile(user)) }
    }

    private fun caller(auth: String?): User =
        auth?.removePrefix("Bearer ")?.let { tokens[it] }?.let { users[it] } ?: throw Failure(401, "Not signed in.")

    private fun admin(auth: String?): User =
        caller(auth).also { if (it.role != "admin") throw Failure(403, "Admins only.") }

    private fun profile(u: User) = buildJsonObject {
        put("id", u.id); put("name", u.name); put("phone", u.phone); put("email", JsonNull)
        put("role", u.role); put("status", u.status); put("createdAt", u.createdAt)
    }

    private fun success() = buildJsonObject { put("success", true) }

    private fun JsonObject.text(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * The amount is the first number in the transcript and the type is income when the words say
     * money came in. The category is the first sent category of that type whose name, or a word of
     * it, appears; failing that, the first sent category of that type. The title is what is left.
     */
    private fun parseVoice(body: JsonObject): JsonElement {
        val transcript = body.text("transcript").orEmpty()
        val number = Regex("""\d+(?:[.,]\d+)?""").find(transcript)
        val amount = number?.value?.replace(',', '.')?.toDouble() ?: 0.0
        val words = transcript.lowercase().split(Regex("""[^\p{L}\p{N}]+""")).filter { it.isNotEmpty() }
        val incomeWords = setOf("received", "receive", "got", "earned", "earn", "salary", "income", "refund", "bonus", "sold")
        val type = if (words.any { it in incomeWords } || transcript.lowercase().contains("paid me")) "income" else "expense"
        val categories = body["categories"]?.jsonArray.orEmpty().map { it.jsonObject }.filter { it.text("type") == type }
        val category = categories.firstOrNull { c ->
            val name = c.text("name").orEmpty().lowercase()
            transcript.lowercase().contains(name) ||
                name.split(Regex("""[^\p{L}\p{N}]+""")).any { it.length > 2 && it in words }
        } ?: categories.firstOrNull()
        val title = (if (number != null) transcript.removeRange(number.range) else transcript)
            .split(Regex("""\s+""")).filter { it.isNotBlank() }.joinToString(" ")
            .replaceFirstChar { it.uppercase() }
        return buildJsonObject {
            put("title", title.ifEmpty { "Voice entry" }); put("amount", amount); put("type", type)
            put("categoryId", category?.text("id").orEmpty())
        }
    }

    /** A reply built from the question and the figures the app sent. */
    private fun advise(body: JsonObject): String {
        val figures = body["contextData"]?.jsonObject.orEmpty().mapValues { it.value.jsonPrimitive.doubleOrNull ?: 0.0 }
        fun fig(key: String) = figures[key] ?: 0.0
        fun money(v: Double) = "%,.2f".format(v)
        val income = fig("monthlyIncome"); val expense = fig("monthlyExpense"); val savings = fig("monthlySavings")
        val lines = mutableListOf("You asked: \"${body.text("prompt").orEmpty().trim()}\"")
        lines += "This month you earned ${money(income)} and spent ${money(expense)}, leaving ${money(savings)}."
        lines += if (income > 0 && savings >= 0) "That is a savings rate of ${(savings / income * 100).toInt()}%. Keep it up, and move part of it into a goal."
        else if (savings < 0) "You are spending ${money(-savings)} more than you earn; trim the largest expense category first."
        else "No income is recorded this month yet, so hold back on new spending until it arrives."
        if (fig("totalDebts") > 0) lines += "You still owe ${money(fig("totalDebts"))}; paying it down early saves interest."
        if (fig("totalDues") > 0) lines += "Others owe you ${money(fig("totalDues"))}; a reminder may bring it back."
        lines += "Net worth: ${money(fig("netWorth"))} across ${fig("recentTransactionsCount").toInt()} transactions."
        body.text("imageBase64")?.let { lines += "A receipt image of ${it.length * 3 / 4} bytes was attached." }
        return lines.joinToString("\n")
    }

    companion object {
        /** Starts on a free loopback port. */
        fun start(): BackendStub {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val stub = BackendStub(server)
            server.createContext("/") { stub.handle(it) }
            server.start()
            return stub
        }
    }
}
