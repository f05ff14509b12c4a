/*
 * Signs a user in, lists their spaces and presses a panic button, using unary gRPC calls over
 * HTTP/2. Each public method builds a protobuf body with Proto, sends it through unary with header
 * metadata, and decodes the single reply message. login or loginTotp must run first, because
 * listSpaces and pressPanic need the SosAjaxSession they return. Every request sends the device id
 * from storage in its metadata, and each new session also stores that id. Panic presses go through
 * a separate client with much shorter timeouts.
 */
package com.calvatra

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class SosAjaxGrpc(private val storage: SosAjaxStorage) {
    private val grpcMediaType = "application/grpc".toMediaType()
    private val client = OkHttpClient.Builder()
        .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()
    /**
     * Built from client, so it keeps the same protocol list. A callTimeout of 5 seconds caps the
     * whole call, so a press fails within about 5 seconds rather than the up to 15 s connect plus
     * 20 s read allowed for other calls.
     */
    private val panicClient = client.newBuilder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .writeTimeout(4, TimeUnit.SECONDS)
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Sends the email, the hex SHA-256 of the password and a constant 1 in field 3. parseLogin
     * then either returns a session or throws TotpRequiredException, whose id feeds loginTotp.
     */
    suspend fun login(email: String, password: String): SosAjaxSession {
        val body = Proto.message(
            Proto.stringField(1, email),
            Proto.stringField(2, passwordHash(password)),
            Proto.intField(3, 1),
        )
        val response = unary(LOGIN_PASSWORD_PATH, body, deviceMetadata())
        return parseLogin(email, response)
    }

    /**
     * Second step after TotpRequiredException: requestId is that exception's id, sent back in
     * field 4 with the user's code.
     */
    suspend fun loginTotp(email: String, requestId: String, code: String): SosAjaxSession {
        val body = Proto.message(
            Proto.stringField(1, email),
            Proto.intField(2, 1),
            Proto.stringField(3, code),
            Proto.stringField(4, requestId),
        )
        val response = unary(LOGIN_TOTP_PATH, body, deviceMetadata())
        return parseLogin(email, response)
    }

    /**
     * Only one call is made, with the constant 100 in field 1. A reply with no field 1 gives an
     * empty list.
     */
    suspend fun listSpaces(session: SosAjaxSession): List<SosAjaxSpace> {
        val body = Proto.message(
            Proto.intField(1, 100),
        )
        val response = unary(FIND_SPACES_PATH, body, callMetadata(session))
        val fields = Proto.parse(response)
        val resultBytes = Proto.bytes(fields, 1) ?: return emptyList()
        // Each length-delimited field 1 inside the result is one space. Entries that parseSpace
        // rejects are dropped.
        return Proto.parse(resultBytes)
            .filter { it.number == 1 && it.wireType == 2 }
            .mapNotNull { parseSpace(it.bytes) }
    }

    /**
     * The AjaxSession is copied field by field into a SosAjaxSession so callMetadata can build the
     * headers.
     */
    suspend fun pressPanic(session: AjaxSession, location: LocationFix?) {
        val spaceId = Proto.message(Proto.stringField(1, session.spaceId))
        val loc = location?.let {
            Proto.message(
                Proto.doubleField(1, it.latitude),
                Proto.doubleField(2, it.longitude),
            )
        } ?: ByteArray(0)
        // The location sub-message is omitted entirely when no fix is available.
        val body = Proto.message(
            Proto.messageField(1, spaceId),
            if (loc.isNotEmpty()) Proto.messageField(2, loc) else ByteArray(0),
        )
        val response = unary(
            PRESS_PANIC_PATH,
            body,
            callMetadata(SosAjaxSession(session.email, session.sessionToken, session.userHexId, session.deviceId)),
            panicClient,
        )
        val fields = Proto.parse(response)
        // A zero grpc-status is not enough: the reply must also carry field 1, or the press counts
        // as failed.
        if (Proto.bytes(fields, 1) == null) throw SosAjaxException()
    }

    /**
     * Field 1 means success. Field 2 means failure, which may ask for a second factor.
     */
    private fun parseLogin(email: String, payload: ByteArray): SosAjaxSession {
        val root = Proto.parse(payload)
        val success = Proto.bytes(root, 1)
        if (success != null) {
            val fields = Proto.parse(success)
            // The raw token bytes become lowercase hex. For example, bytes 0x0a 0xff give "0aff".
            val token = Proto.bytes(fields, 1)?.joinToString("") { "%02x".format(it.toInt() and 0xff) }.orEmpty()
            val userId = Proto.bytes(fields, 2)?.let { Proto.parse(it) }.orEmpty().let { Proto.string(it, 1) }.orEmpty()
            // The token and the user id (string field 1 inside nested field 2) are both required,
            // or the login fails.
            if (token.isBlank() || userId.isBlank()) throw SosAjaxException()
            return SosAjaxSession(email = email, token = token, userHexId = userId, deviceId = storage.deviceId())
        }
        // A failure carrying a TOTP request id means a second factor is required.
        val failure = Proto.bytes(root, 2)?.let { Proto.parse(it) }.orEmpty()
        // If the TOTP sub-message is missing or its id is blank, the code falls through to a plain
        // SosAjaxException.
        val requiredTotp = Proto.bytes(failure, 2)
        if (requiredTotp != null) {
            val totpFields = Proto.parse(requiredTotp)
            val totpId = Proto.string(totpFields, 1).orEmpty()
            if (totpId.isNotBlank()) throw TotpRequiredException(totpId)
        }
        throw SosAjaxException()
    }

    private fun parseSpace(payload: ByteArray): SosAjaxSpace? {
        val fields = Proto.parse(payload)
        val id = Proto.string(fields, 1).orEmpty()
        // Spaces without an id are skipped. A blank name is replaced by the fixed default.
        if (id.isBlank()) return null
        val properties = Proto.bytes(fields, 2)?.let { Proto.parse(it) }.orEmpty()
        val name = Proto.string(properties, 1).orEmpty().ifBlank { "Maison" }
        return SosAjaxSpace(id, name)
    }

    private suspend fun unary(
        path: String,
        payload: ByteArray,
        metadata: Map<String, String>,
        httpClient: OkHttpClient = client,
    ): ByteArray {
        // When the GATEWAY_PROPERTY system property is set, it replaces the https host as the base
        // URL. The path is always appended.
        val request = Request.Builder()
            .url((System.getProperty(GATEWAY_PROPERTY) ?: "https://$HOST") + path)
            .post(Proto.frame(payload).toRequestBody(grpcMediaType))
            .header("Content-Type", "application/grpc")
            .header("TE", "trailers")
            .header("grpc-encoding", "identity")
            .header("user-agent", "SafeButton Bridge/${SosAjaxGrpc.CLIENT_VERSION}")
            .apply { metadata.forEach { (key, value) -> header(key, value) } }
            .build()
        return try {
            httpClient.newCall(request).execute().use { response ->
                val responseBody = response.body?.bytes() ?: ByteArray(0)
                // The status is checked in the headers first, since trailers-only replies put it
                // there, and then in the trailers. runCatching turns a trailers() failure into
                // null, and a missing status counts as success.
                val grpcStatus = response.header("grpc-status")
                    ?: runCatching { response.trailers()["grpc-status"] }.getOrNull()
                if (!response.isSuccessful || (grpcStatus != null && grpcStatus != "0")) {
                    throw SosAjaxException()
                }
                // Only the first frame is returned. An empty body yields an empty array.
                Proto.unframe(responseBody).firstOrNull() ?: ByteArray(0)
            }
        } catch (error: IOException) {
            // Only failures that happened before reaching the server are safe to retry.
            throw SosAjaxException(
                retrySafe = error is UnknownHostException || error is ConnectException || error is NoRouteToHostException,
            )
        }
    }

    /**
     * Every value is fixed except the device id.
     */
    private fun deviceMetadata(): Map<String, String> = mapOf(
        "client-device-id" to storage.deviceId(),
        "client-device-model" to "Android",
        "client-os" to "Android",
        "client-version-major" to CLIENT_VERSION,
        "application-label" to "Ajax",
        "client-device-type" to "MOBILE",
    )

    /**
     * The session headers are merged with the device headers. With map plus, the right-hand map
     * wins on a shared key, but none of these keys overlap.
     */
    private fun callMetadata(session: SosAjaxSession): Map<String, String> = mapOf(
        "client-session-token" to session.token,
        "a911-user-id" to session.userHexId,
        "client-user-login" to session.email,
        "client-user-role" to "USER",
    ) + deviceMetadata()

    /**
     * Yields 64 lowercase hex characters, whatever the password's length.
     */
    private fun passwordHash(password: String): String =
        MessageDigest.getInstance("SHA-256").digest(password.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private companion object {
        const val HOST = "mobile-gw.prod.ajax.systems"
        /** Base URL of another gateway, such as the stand-in in stubs/ajax-gateway; unset on a phone. */
        const val GATEWAY_PROPERTY = "calvatra.ajax.gateway"
        /**
         * Sent both in user-agent and as client-version-major.
         */
        const val CLIENT_VERSION = "3.30"
        const val LOGIN_PASSWORD_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_password.LoginByPasswordService/execute"
        const val LOGIN_TOTP_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.login_by_totp.LoginByTotpService/execute"
        const val FIND_SPACES_PATH =
            "/systems.ajax.api.ecosystem.v3.mobilegwsvc.service.find_user_spaces_with_pagination.FindUserSpacesWithPaginationService/execute"
        const val PRESS_PANIC_PATH =
            "/systems.ajax.api.mobile.v2.space.SpaceService/pressPanicButton"
    }
}
