// The Java types it takes and returns are package-private, and so is every caller of this class.
@file:Suppress("EXPOSED_FUNCTION_RETURN_TYPE", "EXPOSED_PARAMETER_TYPE")

package com.calvatra

import android.content.Context
import kotlinx.coroutines.runBlocking

/**
 * Each call blocks the calling thread with runBlocking until the suspend work on the shared gRPC
 * client finishes, then turns any exception into a result value instead of throwing.
 */
class SosAjaxClient(context: Context) : AjaxAccountClient, AjaxPanicTransport {
    private val storage = SosAjaxStorage(context)
    private val grpc = SosAjaxGrpc(storage)

    override fun login(email: String, password: CharArray): LoginResult = runBlocking {
        try {
            // The email is trimmed but the password is not, since spaces may be part of it.
            val session = grpc.login(email.trim(), String(password))
            // Spaces are fetched with the new session right away, so if that fetch fails, the
            // whole login is reported as a failure.
            LoginResult.success(session.toAccount(), grpc.listSpaces(session).toJavaSpaces())
        } catch (e: TotpRequiredException) {
            LoginResult.totp(e.requestId)
        } catch (_: Exception) {
            LoginResult.failure("Connexion Ajax impossible.")
        }
    }

    override fun loginTotp(email: String, requestId: String, code: String): LoginResult = runBlocking {
        try {
            val session = grpc.loginTotp(email.trim(), requestId, code.trim())
            LoginResult.success(session.toAccount(), grpc.listSpaces(session).toJavaSpaces())
        } catch (_: Exception) {
            LoginResult.failure("Code invalide ou expire.")
        }
    }

    override fun listSpaces(session: AjaxSession): Array<AjaxSpace> = runBlocking {
        try {
            grpc.listSpaces(session.toSosSession()).toJavaSpaces()
        } catch (_: Exception) {
            // Any error gives an empty array, so callers see the same thing for "no spaces" and
            // "request failed".
            emptyArray()
        }
    }

    override fun pressPanic(session: AjaxSession, location: LocationFix?, manualTest: Boolean): PanicResult = runBlocking {
        try {
            grpc.pressPanic(session, location)
            PanicResult.success()
        } catch (e: SosAjaxException) {
            // The exception's retrySafe flag decides whether the failure may be retried; the
            // message is the same either way.
            if (e.retrySafe) PanicResult.retryableFailure("Alerte non confirmee.") else PanicResult.failure("Alerte non confirmee.")
        } catch (_: Exception) {
            PanicResult.failure("Alerte non confirmee.")
        }
    }

    override fun logout(session: AjaxSession) {
        // Wipes the whole encrypted store, device ID included, so the next deviceId() call makes a
        // new one.
        storage.clear()
    }

    private fun SosAjaxSession.toAccount() = AjaxAccount(
        email,
        token,
        userHexId,
        deviceId,
    )

    private fun AjaxSession.toSosSession() = SosAjaxSession(email, sessionToken, userHexId, deviceId)

    private fun List<SosAjaxSpace>.toJavaSpaces(): Array<AjaxSpace> =
        map { AjaxSpace(it.id, it.name) }.toTypedArray()
}
