package dev.codex.phone

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.PrivateKey

/**
 * A P-256 device key kept in the Android Keystore, used to sign nonces.
 */
object DeviceIdentity {
    private const val ALIAS = "codex-phone-device-v1"

    /**
     * The AndroidKeyStore must be loaded with a null parameter before use, and each call opens a
     * fresh handle rather than caching one.
     */
    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /**
     * Synchronized so that two threads calling together cannot both find the alias missing and
     * generate the key twice.
     */
    @Synchronized
    fun ensureKey() {
        // The existing key is reused, so the public key and signatures stay tied to one identity
        // across calls.
        if (store().containsAlias(ALIAS)) return
        val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
        gen.initialize(
            KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        gen.generateKeyPair()
    }

    /** 65-byte uncompressed SEC1 public key (0x04 || X || Y), base64. */
    fun publicKey(): String {
        ensureKey()
        // The Keystore attaches a certificate to the generated pair, and the public point is read
        // from that certificate.
        val pub = store().getCertificate(ALIAS).publicKey as ECPublicKey
        val x = pub.w.affineX.toByteArray().toFixed32()
        val y = pub.w.affineY.toByteArray().toFixed32()
        val bytes = byteArrayOf(0x04) + x + y
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /** Pad/strip to exactly 32 bytes (BigInteger may add a leading 0x00 or drop leading zeros). */
    private fun ByteArray.toFixed32(): ByteArray {
        val out = ByteArray(32)
        val start = (size - 32).coerceAtLeast(0)
        val count = size - start
        // Right-aligns the bytes. A 33-byte value gives start 1 and count 32, dropping the sign
        // byte. A 31-byte value gives start 0 and count 31, leaving out[0] as zero.
        System.arraycopy(this, start, out, 32 - count, count)
        return out
    }

    /** SHA256withECDSA over the UTF-8 nonce, base64. */
    fun sign(nonce: String): String {
        ensureKey()
        val sig = Signature.getInstance("SHA256withECDSA")
        sig.initSign(store().getKey(ALIAS, null) as PrivateKey)
        sig.update(nonce.toByteArray(Charsets.UTF_8))
        // The Java SHA256withECDSA output is a DER-encoded signature, so its length varies from
        // call to call.
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }
}
