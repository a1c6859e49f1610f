/*
 * Wraps the backend's HTTP endpoints as suspend functions that exchange JSON. Each public call
 * encodes a request model with body, then runs it through executeRaw on the IO dispatcher. It then
 * calls throwIfError before decode turns the body into the expected model. The shared token is
 * read as each authenticated request is built, so a change applies only to requests built
 * afterwards. Both throwIfError and decode read the whole body and then close the response.
 */
package com.melmetor.app.network

import com.melmetor.app.model.AppData
import com.melmetor.app.model.AuditLogItem
import com.melmetor.app.model.AuthResult
import com.melmetor.app.model.UserProfile
import com.melmetor.app.model.sharedJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.serializer
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * OkHttp client for the backend endpoints, using kotlinx.serialization
 * for the JSON payloads.
 */
object ApiClient {
    const val BASE_URL = "https://api.example"

    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Bearer token for authenticated requests. */
    @Volatile
    var token: String? = null

    // ── Models ───────────────────────────────────────────────────────────────

    @Serializable
    data class AuthRequest(val phone: String, val password: String)

    @Serializable
    data class RegisterRequest(val name: String, val phone: String, val password: String)

    @Serializable
    data class ErrorResponse(val error: String? = null)

    @Serializable
    data class SyncPush(val data: AppData, val auditLogs: List<AuditLogItem>)

    /**
     * When the response omits auditLogs, decoding falls back to an empty list, while data may come
     * back null.
     */
    @Serializable
    data class SyncPull(val data: AppData?, val auditLogs: List<AuditLogItem> = emptyList())

    @Serializable
    data class SuccessResponse(val success: Boolean, val timestamp: String? = null)

    @Serializable
    data class HealthResponse(val status: String, val database: String, val timestamp: String)

    @Serializable
    data class VoiceCategory(val id: String, val name: String, val type: String)

    @Serializable
    data class VoiceParseRequest(
        val transcript: String,
        val language: String = "English",
        val categories: List<VoiceCategory> = emptyList(),
    )

    @Serializable
    data class ParsedVoice(
        val title: String,
        val amount: Double,
        val type: String,
        val categoryId: String,
    )

    @Serializable
    data class VoiceParseResponse(val parsed: ParsedVoice)

    @Serializable
    data class AdvisorRequest(
        val prompt: String,
        val contextData: Map<String, Double> = emptyMap(),
        val imageBase64: String? = null,
    )

    @Serializable
    data class AdvisorResponse(val result: String)

    @Serializable
    data class AdminUsersResponse(val users: List<UserProfile>)

    @Serializable
    data class AdminPatchRequest(val status: String? = null, val role: String? = null)

    // ── Plumbing ─────────────────────────────────────────────────────────────

    /** Encodes [obj] as JSON using the serializer for [T]. */
    private inline fun <reified T> body(obj: T): String {
        /**
         * The serializer is looked up from the reified type, so generic types such as
         * List<AuditLogItem> resolve with their element serializers.
         */
        val serializer = sharedJson.serializersModule.serializer<T>()
        return sharedJson.encodeToString(serializer, obj)
    }

    /**
     * Build a Request. The [token] is read once here, when the request is
     * built.
     */
    private fun request(
        method: String,
        path: String,
        jsonBody: String? = null,
        authed: Boolean = true,
    ): Request {
        // The melmetor.api.url system property points the client at another server.
        val builder = Request.Builder().url("${System.getProperty("melmetor.api.url") ?: BASE_URL}$path")
        // GET bodies skip the extra header, while other methods with a body also get an explicit
        // Content-Type besides the one carried by jsonMedia.
        if (jsonBody != null) {
            builder.method(method, jsonBody.toRequestBody(jsonMedia))
            if (method != "GET") builder.header("Content-Type", "application/json")
        } else if (method == "GET") {
            builder.get()
        } else {
            // OkHttp requires a request body for methods such as POST and PATCH, so a bodiless
            // non-GET call sends an empty one.
            builder.method(method, ByteArray(0).toRequestBody())
        }
        if (authed) {
            // The volatile field is copied once, so the null check and the header use the same
            // value even if another thread changes token meanwhile.
            val current = token
            if (current != null) {
                builder.header("Authorization", "Bearer $current")
            }
        }
        return builder.build()
    }

    private suspend fun executeRaw(
        method: String,
        path: String,
        jsonBody: String? = null,
        authed: Boolean = true,
    ): Response = withContext(Dispatchers.IO) {
        // execute() blocks until headers arrive, so it runs on Dispatchers.IO. The open Response
        // is handed to the caller, who must consume or close it.
        http.newCall(request(method, path, jsonBody, authed)).execute()
    }

    /** Throws [ApiException] when the response is not 2xx. */
    private fun Response.throwIfError() {
        if (!isSuccessful) {
            // Error bodies are parsed as ErrorResponse. Any parse failure, or a JSON body without
            // error, yields null. For example, a 404 with an HTML body becomes ApiException(404,
            // "Request failed (404)").
            val text = body?.string().orEmpty()
            val msg = try {
                sharedJson.decodeFromString(ErrorResponse.serializer(), text).error
            } catch (_: Exception) { null }
            close()
            throw ApiException(code, msg ?: "Request failed ($code)")
        }
    }

    private inline fun <reified T> Response.decode(): T {
        val text = body?.string().orEmpty()
        // The body is fully buffered into text before closing, so decoding works on the string. An
        // empty body becomes "" and makes decoding throw.
        close()
        val s = sharedJson.serializersModule.serializer<T>()
        return sharedJson.decodeFromString(s, text)
    }

    // ── Auth ─────────────────────────────────────────────────────────────────

    suspend fun login(phone: String, password: String): AuthResult {
        val resp = executeRaw(
            "POST", "/api/auth/login",
            body(AuthRequest(phone, password)),
            authed = false,
        )
        resp.throwIfError()
        // authed = false means no Authorization header is sent, even if token is already set.
        return resp.decode<AuthResult>()
    }

    suspend fun register(name: String, phone: String, password: String): AuthResult {
        val resp = executeRaw(
            "POST", "/api/auth/register",
            body(RegisterRequest(name, phone, password)),
            authed = false,
        )
        resp.throwIfError()
        return resp.decode<AuthResult>()
    }

    // ── Sync ─────────────────────────────────────────────────────────────────

    suspend fun pullSync(): SyncPull {
        // A non-2xx status throws ApiException before any decoding is attempted.
        val resp = executeRaw("GET", "/api/sync", authed = true)
        resp.throwIfError()
        return resp.decode<SyncPull>()
    }

    suspend fun pushSync(data: AppData, auditLogs: List<AuditLogItem>): SuccessResponse {
        val resp = executeRaw(
            "POST", "/api/sync",
            body(SyncPush(data, auditLogs)),
            authed = true,
        )
        resp.throwIfError()
        return resp.decode<SuccessResponse>()
    }

    // ── AI ───────────────────────────────────────────────────────────────────

    suspend fun voiceParse(
        transcript: String,
        categories: List<VoiceCategory>,
    ): ParsedVoice {
        val resp = executeRaw(
            "POST", "/api/voice-parse",
            body(VoiceParseRequest(transcript = transcript, categories = categories)),
            authed = false,
        )
        resp.throwIfError()
        // The request relies on VoiceParseRequest's default language "English", and only the inner
        // parsed object is returned.
        return resp.decode<VoiceParseResponse>().parsed
    }

    suspend fun askAdvisor(
        prompt: String,
        contextData: Map<String, Double>,
        imageBase64: String? = null,
    ): String {
        val resp = executeRaw(
            "POST", "/api/gemini/financial-advisor",
            body(AdvisorRequest(prompt, contextData, imageBase64)),
            authed = false,
        )
        resp.throwIfError()
        // This endpoint is called without the bearer token, like voiceParse.
        return resp.decode<AdvisorResponse>().result
    }

    // ── Admin ────────────────────────────────────────────────────────────────

    suspend fun fetchAllUsers(): List<UserProfile> {
        // authed defaults to true, so the current token, if any, is attached.
        val resp = executeRaw("GET", "/api/admin/users")
        resp.throwIfError()
        return resp.decode<AdminUsersResponse>().users
    }

    suspend fun patchUser(id: String, status: String? = null, role: String? = null): Boolean {
        val resp = executeRaw(
            "PATCH", "/api/admin/users/$id",
            body(AdminPatchRequest(status, role)),
        )
        resp.throwIfError()
        // The decoded value is discarded. Reaching return true still requires a 2xx status and a
        // body that parses as SuccessResponse, so any other outcome throws instead of returning
        // false.
        resp.decode<SuccessResponse>()
        return true
    }

    suspend fun deleteUser(id: String): Boolean {
        val resp = executeRaw("DELETE", "/api/admin/users/$id")
        resp.throwIfError()
        // As in patchUser, a success body must parse before true is returned, even when its
        // success flag is false.
        resp.decode<SuccessResponse>()
        return true
    }
}
