/*
 * Encrypts strings to Base64 AES-CBC text and decrypts them back with a key derived from a caller
 * string. Each call builds a fresh Cipher through getCipher, so a value round-trips only when both
 * calls pass the same key. Exceptions are logged and swallowed.
 */
package net.rendadex.mobile.util

import android.util.Base64
import java.nio.charset.Charset
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

object PasswordUtil {

    private const val UTF_8 = "utf-8"
    private const val PROVIDER = "BC"
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"
    private val log = Logger(PasswordUtil::class.java.simpleName)

    /**
     * Returns null on failure; a null password encrypts as zero bytes, which PKCS5 padding turns
     * into one full 16-byte block.
     */
    fun encrypt(password: String?, key: String): String? {
        var result: String? = null

        try {
            val cipher = getCipher(key, Cipher.ENCRYPT_MODE)
            result = Base64.encodeToString(
                    cipher.doFinal(password?.toByteArray(Charset.forName(UTF_8))
                            ?: ByteArray(0)), Base64.NO_WRAP)
            log.d("Encrypted: $result")
        } catch (e: Exception) {
            log.e(e.toString())
        }

        return result
    }

    /**
     * Returns an empty string when decoding or decryption fails.
     */
    fun decrypt(password: String?, key: String): String {
        var decrypted = ""

        try {
            val cipher = getCipher(key, Cipher.DECRYPT_MODE)

            decrypted = String(cipher.doFinal(password
                    ?.toByteArray()
                    ?.let { Base64.decode(it, Base64.DEFAULT) }
                    ?: ByteArray(0)), Charset.forName(UTF_8))
            log.d("Decrypted")
        } catch (e: Exception) {
            log.e(e.toString())
        }

        return decrypted
    }

    private fun getCipher(key: String, @CipherMode mode: Int): Cipher {
        val cipher = Cipher.getInstance(ALGORITHM, PROVIDER)
        // decrypt must reuse the IV that encrypt used, so both use a zero-filled array one block
        // long.
        val ivParams = IvParameterSpec(ByteArray(cipher.blockSize))

        cipher.init(mode, getSecretKeySpec(key), ivParams)

        return cipher
    }

    /**
     * SHA-256 over a fixed prefix plus the key bytes yields a 32-byte AES-256 key.
     */
    private fun getSecretKeySpec(key: String): SecretKeySpec {
        val digest = MessageDigest.getInstance("SHA256")
        digest.update("android_id".toByteArray(Charsets.UTF_8))
        digest.update(key.toByteArray())

        return SecretKeySpec(digest.digest(), ALGORITHM)
    }

    @Retention(AnnotationRetention.RUNTIME)
    annotation class CipherMode
}
