/*
 * Licenses the install against a remote server and keeps the signed answer for later offline
 * checks. activate and validate both go through call. call posts the key and device identity as
 * JSON and maps non-2xx replies to a LicenseProblem via readError. On success it verifies the
 * returned token with verifyToken and stores both key and token in Prefs. checkCached reads only
 * that stored token, so it reflects the last successful call or a token cleared since. deactivate
 * asks the server to drop this device and then clears the token.
 */
package com.misalix.fluxdm.license

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.misalix.fluxdm.FluxApp
import com.misalix.fluxdm.Prefs
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The three HTTP calls the app makes to the license server, plus offline verification of the token. */
class LicenseClient(private val context: Context, private val http: OkHttpClient) {

    /**
     * Looked up through the application object on every access, so the Context must belong to an
     * app whose application class is FluxApp, or the cast throws.
     */
    private val prefs: Prefs get() = (context.applicationContext as FluxApp).prefs

    /** sha256("fluxdm-android|" + ANDROID_ID), lowercase hex. */
    val deviceId: String = sha256Hex("fluxdm-android|" +
        (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"))

    /**
     * Avoids repeating the maker: maker "samsung" and model "Samsung SM-X" give "Samsung", which
     * the model already starts with (ignoring case), so the result is "Samsung SM-X"; maker
     * "Google" and model "Pixel 7" give "Google Pixel 7".
     */
    val deviceName: String = run {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        if (model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
    }

    val savedKey: String? get() = prefs.getString(KEY)

    // ---- local, no network --------------------------------------------------

    /** Is this install licensed, fully offline? */
    fun checkCached(): LicenseResult {
        // Checks run in a fixed order and the first failing one decides the problem; only the
        // expiry failure still carries the decoded license.
        val token = prefs.getString(TOKEN)
        if (token.isNullOrEmpty())
            return LicenseResult(LicenseProblem.NotActivated, "Activate FluxDM with your free license key.")
        val info = verifyToken(token)
            ?: return LicenseResult(LicenseProblem.Tampered, "The license on this phone isn't valid. Activate FluxDM again with your key.")
        // MessageDigest.isEqual compares the two byte arrays without stopping at the first
        // difference.
        if (!MessageDigest.isEqual(info.deviceId.toByteArray(), deviceId.toByteArray()))
            return LicenseResult(LicenseProblem.OtherDevice, "This license was activated on a different phone. Activate FluxDM here with your key.")
        // exp is in seconds, hence the division; a clock exactly equal to exp still passes because
        // the comparison is strict.
        if (System.currentTimeMillis() / 1000 > info.expiresAt)
            return LicenseResult(LicenseProblem.OfflineTooLong, "FluxDM couldn't check your license for a while. Connect to the internet and activate again.", info)
        return LicenseResult(LicenseProblem.None, "Licensed", info)
    }

    // ---- network ------------------------------------------------------------

    suspend fun activate(key: String): LicenseResult = call("api/activate.php", key)

    suspend fun validate(): LicenseResult {
        // Without a stored key no request is made at all.
        val key = savedKey ?: return LicenseResult(LicenseProblem.NotActivated, "Not activated.")
        val online = call("api/validate.php", key)
        // On a network failure, fall back to the cached license.
        if (online.problem == LicenseProblem.Network) {
            val cached = checkCached()
            // Keeping problem Network while attaching the cached license lets callers see the
            // answer came from the offline copy; a failing cache reports its own problem instead
            // of the network one.
            if (cached.ok) return LicenseResult(LicenseProblem.Network, online.message, cached.license)
            return cached
        }
        return online
    }

    /** Returns this device's binding to the website. Network required. */
    suspend fun deactivate(): LicenseResult = withContext(Dispatchers.IO) {
        // No saved key means nothing is bound, so this returns None without contacting the server.
        val key = savedKey ?: return@withContext LicenseResult(LicenseProblem.None, "Not activated.")
        try {
            val body = JSONObject().put("license_key", key).put("device_id", deviceId).put("platform", "android")
            http.newCall(post("api/deactivate.php", body)).execute().use { resp ->
                if (!resp.isSuccessful) {
                    // Only OtherDevice and InvalidKey fall through to clearing the token; every
                    // other server error returns here and leaves local state alone.
                    val err = readError(resp.code, resp.body?.string())
                    // If it's no longer validly bound to us, our local record is stale too — clear it.
                    if (err.problem != LicenseProblem.OtherDevice && err.problem != LicenseProblem.InvalidKey) return@withContext err
                }
            }
        } catch (_: Exception) {
            // Unreachable server leaves the stored token untouched.
            return@withContext LicenseResult(LicenseProblem.Network, "Couldn't reach the FluxDM website. Check your connection and try again.")
        }
        // Only the token is cleared; the key stays under KEY, so savedKey still returns it
        // afterwards.
        prefs.putString(TOKEN, null)
        LicenseResult(LicenseProblem.NotActivated, "This phone is deactivated. Your license can now be used on another phone.")
    }

    /**
     * The key is trimmed, so pasted surrounding whitespace does not change what the server sees.
     */
    private suspend fun call(path: String, key: String): LicenseResult = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("license_key", key.trim())
            .put("device_id", deviceId)
            .put("device_name", deviceName)
            .put("app_version", "2.0.0")
            .put("platform", "android")

        val (code, text) = try {
            // The body is read inside use so the response is closed; a missing body becomes an
            // empty string, which readError fails to parse and so falls back to its default
            // message.
            http.newCall(post(path, body)).execute().use { it.code to (it.body?.string() ?: "") }
        } catch (_: Exception) {
            return@withContext LicenseResult(LicenseProblem.Network, "Couldn't reach the FluxDM website. Check your internet connection.")
        }

        if (code !in 200..299) {
            val err = readError(code, text)
            // Only forget a stored token when it has definitively stopped being valid here.
            if (err.isHardFailure()) prefs.putString(TOKEN, null)
            return@withContext err
        }

        // A non-JSON body, a missing token field and a failed signature all produce the same
        // Server result.
        val token = runCatching { JSONObject(text).getString("token") }.getOrNull()
            ?: return@withContext LicenseResult(LicenseProblem.Server,
                "The website's answer couldn't be verified. Is FluxDM built with this website's public key?")
        val info = verifyToken(token)
            ?: return@withContext LicenseResult(LicenseProblem.Server,
                "The website's answer couldn't be verified. Is FluxDM built with this website's public key?")
        if (info.deviceId != deviceId)
            return@withContext LicenseResult(LicenseProblem.Server, "The website issued a license for a different phone.")

        // The key stored is the one inside the signed payload, not the text the user typed.
        prefs.putString(KEY, info.key)
        prefs.putString(TOKEN, token)
        LicenseResult(LicenseProblem.None, "Licensed", info)
    }

    /**
     * server is re-read on each request, and path is appended directly, so server needs its
     * trailing slash.
     */
    private fun post(path: String, json: JSONObject): Request =
        Request.Builder().url(server + path)
            .post(json.toString().toRequestBody("application/json".toMediaType())).build()

    /**
     * Example: 503 with body {"error":"x"} has an unknown error code, and 503 is at least 500, so
     * it maps to Network. A 404 with no body maps to Server with "answered 404". Parse errors are
     * swallowed, and a blank message keeps the default.
     */
    private fun readError(code: Int, text: String?): LicenseResult {
        var error = ""
        var message = "The FluxDM website answered $code."
        try {
            val json = JSONObject(text ?: "")
            error = json.optString("error")
            message = json.optString("message", message).ifBlank { message }
        } catch (_: Throwable) {}
        val problem = when (error) {
            "invalid_key", "bad_key" -> LicenseProblem.InvalidKey
            "pending" -> LicenseProblem.Pending
            "released" -> LicenseProblem.Released
            "revoked" -> LicenseProblem.Revoked
            "device_mismatch" -> LicenseProblem.OtherDevice
            "rate_limited" -> LicenseProblem.Network
            else -> if (code >= 500) LicenseProblem.Network else LicenseProblem.Server
        }
        return LicenseResult(problem, message)
    }

    companion object {
        private const val KEY = "license_key"
        private const val TOKEN = "license_token"

        /** The FluxDM website. The system property "fluxdm.server" points it elsewhere, as runs and tests here do. */
        val server: String get() = System.getProperty("fluxdm.server", "https://license-server.example/")

        /** sha256(s), lowercase hex. */
        fun sha256Hex(s: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
            // Formatting a Byte with %02x uses its unsigned value, so -1 becomes "ff" and the
            // result is always 64 characters.
            return digest.joinToString("") { "%02x".format(it) }
        }

        /** Verify a `<payload>.<sig>` token against the embedded public key. Returns null if invalid. */
        fun verifyToken(
            token: String,
            publicKeyPem: String = "-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEwK46rPodnYgeZPBuJKwe34lZWIDA\nOn8gc34hiW1VaL+wI9jvz6CVr7q/gfKwP2mY4AaDSHUdqzQj4NtxtIpFmA==\n-----END PUBLIC KEY-----",
        ): LicenseInfo? {
            // Every exception becomes null, so a wrong part count, bad base64, a bad key or a
            // missing required field looks the same to callers as a bad signature.
            return try {
                val parts = token.split('.')
                // A token with more or fewer than one dot is rejected here.
                require(parts.size == 2)
                // The MIME decoder skips the line breaks inside the PEM body.
                val keyBytes = Base64.getMimeDecoder().decode(
                    publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "")
                                .replace("-----END PUBLIC KEY-----", "").trim())
                val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(keyBytes))
                val sig = Signature.getInstance("SHA256withECDSA").apply {
                    initVerify(key)
                    update(parts[0].toByteArray(Charsets.US_ASCII))   // signed over the EXACT encoded text
                }
                // The signature is checked before the payload is parsed, so unsigned content is
                // never read.
                if (!sig.verify(Base64.getUrlDecoder().decode(parts[1]))) return null
                val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[0]), Charsets.UTF_8))
                // Only status "active" is accepted; lk, dev, iat and exp are required, while dn,
                // em and nm default to empty strings.
                if (payload.getString("st") != "active") return null
                LicenseInfo(
                    key = payload.getString("lk"),
                    deviceId = payload.getString("dev"),
                    deviceName = payload.optString("dn"),
                    email = payload.optString("em"),
                    name = payload.optString("nm"),
                    issuedAt = payload.getLong("iat"),
                    expiresAt = payload.getLong("exp"),
                )
            } catch (_: Exception) {
                null
            }
        }
    }
}
