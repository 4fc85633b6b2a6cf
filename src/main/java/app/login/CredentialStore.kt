/*
 * Keeps a login and a password in SharedPreferences. Each is encrypted with AES-GCM under its own
 * Android Keystore alias and stored as Base64 cipher text and IV joined by a separator.
 * saveCredentials only stages the values in memory; markLoggedIn encrypts and writes them, and
 * getUserId and getToken read them back through decrypt. A separate boolean flag, written by
 * setLoggedIn and read by hasCredentials, is independent of the stored strings. On construction, a
 * stored login that lacks the separator is taken as an older plain value and rewritten in
 * encrypted form.
 */
package app.login

import android.annotation.SuppressLint
import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import timber.log.Timber

class CredentialStore(private val context: Context): LoginInfoRepository {
    /**
     * These hold values staged by saveCredentials; a null here makes markLoggedIn leave that
     * field's stored entry alone.
     */
    private var login: String? = null
    private var password: String? = null

    init {
        val safelyLogin = getPreferences().getString(LOGIN, "")!!
        // Both reads below return the plain stored text, because decrypt passes values without the
        // separator through unchanged. clear() then also drops the logged-in flag before
        // markLoggedIn saves both values again, encrypted.
        if (safelyLogin != "" && !safelyLogin.contains(separator)) {
            //we have to delete legacy ones
            val l = getUserId()
            val p = getToken()

            login = null
            password = null
            getPreferences().edit().clear().apply()
            login = l
            password = p
            markLoggedIn()
        }
    }

    override fun isRemembered(): Boolean {
            getPreferences().run {
                // This only checks that both entries are non-empty; it does not try to decrypt
                // them.
                return getString(LOGIN, "")!!.isNotEmpty() &&
                        getString(PASS, "")!!.isNotEmpty()
            }
        }

    override fun getUserId(): String {
        return decrypt(getPreferences().getString(LOGIN, "") ?: "", LOGIN_KEY)
    }

    @SuppressLint("ApplySharedPref")
    override fun saveCredentials(login: String, password: String) {
        Timber.d("Presaving credentials")
        // An empty argument keeps any value staged earlier.
        if(login.isNotEmpty()) {
            Timber.d("Saving login ${login}")
            this.login = login
        }
        if(password.isNotEmpty()) {
            Timber.d("Saving password (no, we do not print it here)")
            this.password = password
        }
    }

    override fun markLoggedIn() {
        Timber.d("Saving credentials")
        val l = this.login?.run { encrypt(this, LOGIN_KEY) } ?: null
        val p = this.password?.run { encrypt(this, PASS_KEY) } ?: null

        // commit writes synchronously, which the lint suppression above permits; a value that is
        // absent keeps what is already stored.
        getPreferences().edit().apply {
            l?.also { putString(LOGIN, it) }
            p?.also { putString(PASS, it) }
            commit()
        }
    }

    override fun hasCredentials(): Boolean {
        val hasCred = getPreferences().getBoolean(WAS_LOGGED_IN_BEFORE, false)
        Timber.d("LoginInfoRepo - wasLoggedInLastTime requested, is $hasCred")
        return hasCred
    }

    override fun getToken(): String {
        return decrypt(getPreferences().getString(PASS, "") ?: "", PASS_KEY)
    }

    override fun setLoggedIn(hasCredentials: Boolean) {
        Timber.d("LoginInfoRepo - wasLoggedInLastTime submitted, is now $hasCredentials")
        getPreferences().edit().putBoolean(WAS_LOGGED_IN_BEFORE, hasCredentials).apply()
    }

    private fun decrypt(value: String, key: String): String {
        // A stored value splits into cipher text and IV; an empty or plain value yields one part
        // and is returned as is.
        val parts = value.split(separator)
        // Values without the separator are not encrypted
        if (parts.size != 2) {
            return value
        }

        val ks = KeyStore.getInstance("AndroidKeyStore")
        ks.load(null)
        // Without its key (e.g. app data restored on another device) the value can't be read.
        val secretKeyEntry = ks.getEntry(key, null) as? KeyStore.SecretKeyEntry ?: return ""
        val secretKey = secretKeyEntry.secretKey

        val d = Base64.decode(parts[0], Base64.DEFAULT)

        val iv = Base64.decode(parts[1].toByteArray(), Base64.DEFAULT)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // This uses a 128-bit authentication tag, and a value whose tag does not verify makes
        // doFinal throw.
        val spec = GCMParameterSpec(128, iv)
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
        return String(cipher.doFinal(d))
    }

    private fun encrypt(value: String, key: String): String {
        // Each call generates a new AES key under the given alias, set for GCM with no padding.
        val keyGenerator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore"
        )
        val parameterSpec = KeyGenParameterSpec.Builder(
            key,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()

        keyGenerator.init(parameterSpec)
        val secretKey = keyGenerator.generateKey()

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey)
        // No IV is passed to init, so the provider picks one, and it is stored after the separator
        // so that decrypt can rebuild the spec.
        val iv = cipher.iv
        return Base64.encode(cipher.doFinal(value.toByteArray()), Base64.NO_WRAP).toString(Charsets.UTF_8) +
                separator +
                Base64.encode(iv, Base64.NO_WRAP).toString(Charsets.UTF_8)
    }

    private fun getPreferences() = context.getSharedPreferences(KEY, Context.MODE_PRIVATE)

    companion object {
        private const val KEY = "login_info"
        private const val LOGIN = "login"
        private const val PASS = "password"

        private const val WAS_LOGGED_IN_BEFORE = "wasLoggedInLastTime"

        private const val separator = "_lcbosaq_"
        private const val LOGIN_KEY = "credentials_key_login"
        private const val PASS_KEY = "credentials_key_pass"
    }
}
