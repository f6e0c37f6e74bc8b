/*
 * Supplies the adb connection manager with a fixed RSA identity. On construction it loads a PKCS#8
 * private key and an X.509 certificate from the app's files/adb directory. If either file is
 * missing or fails to decode, it generates a new 2048-bit pair with a self-signed certificate and
 * writes both files. One process-wide instance is built lazily by get from the application
 * context, and the overridden getters return that key and certificate unchanged.
 */
package com.jalroza.hotspotlog

import android.content.Context
import android.os.Build
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateExtensions
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.KeyIdentifier
import android.sun.security.x509.PrivateKeyUsageExtension
import android.sun.security.x509.SubjectKeyIdentifierExtension
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo

import io.github.muntashirakon.adb.AbsAdbConnectionManager

import java.io.File
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

/**
 * A persistent, self-generated RSA identity used for local adb connections.
 * The keypair is generated once and stored in the app's private files, so the
 * same public key is presented on every connection.
 */
class LocalAdb private constructor(ctx: Context) : AbsAdbConnectionManager() {
    private val key: PrivateKey
    private val cert: Certificate

    init {
        // API level and a 15-second timeout are set on the base manager before any connection uses
        // it.
        setApi(Build.VERSION.SDK_INT)
        setTimeout(15, TimeUnit.SECONDS)

        val dir = File(ctx.filesDir, "adb").apply { mkdirs() }
        val keyFile = File(dir, "adbkey.pk8")
        val certFile = File(dir, "adbkey.crt")

        var k: PrivateKey? = null
        var c: Certificate? = null
        // Both files must exist; if only one is present, the pair is regenerated and both files
        // are overwritten.
        if (keyFile.exists() && certFile.exists()) {
            try {
                k = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(keyFile.readBytes()))
                c = certFile.inputStream().use { CertificateFactory.getInstance("X.509").generateCertificate(it) }
            } catch (e: Throwable) {
                // Corrupt/undecodable persisted identity — fall through and regenerate.
                k = null
                c = null
            }
        }
        // Reached on first run, when a file is missing, or after a decode failure.
        if (k == null || c == null) {
            val gen = KeyPairGenerator.getInstance("RSA")
            gen.initialize(2048, SecureRandom())
            val kp = gen.generateKeyPair()
            k = kp.private
            c = selfSigned(kp.public, kp.private)
            // The encoded bytes of an RSA private key are PKCS#8, the same format
            // PKCS8EncodedKeySpec reads back on later starts.
            keyFile.writeBytes(k.encoded)
            certFile.writeBytes(c.encoded)
        }
        // Both values are non-null here, either loaded or just generated.
        key = k!!
        cert = c
    }

    override fun getPrivateKey(): PrivateKey = key

    override fun getCertificate(): Certificate = cert

    override fun getDeviceName(): String = "HotspotLog"

    companion object {
        @Volatile
        private var instance: LocalAdb? = null

        fun get(ctx: Context): LocalAdb =
            instance ?: synchronized(this) {
                instance ?: LocalAdb(ctx.applicationContext).also { instance = it }
            }

        /** Self-signed X.509 v3 cert, valid for 30 years. */
        private fun selfSigned(publicKey: PublicKey, privateKey: PrivateKey): Certificate {
            val sigAlgName = "SHA512withRSA"
            val notBefore = Date()
            // 30 × 365 days in milliseconds is 946,080,000,000 ms. Leap days are not counted, so
            // expiry falls a few days before the calendar anniversary.
            val notAfter = Date(notBefore.time + 30L * 365 * 24 * 60 * 60 * 1000)

            // The same name serves as both subject and issuer, which is what makes the certificate
            // self-signed.
            val issuer = X500Name("CN=HotspotLog")

            val extensions = CertificateExtensions()
            extensions.set(
                SubjectKeyIdentifierExtension.NAME,
                SubjectKeyIdentifierExtension(KeyIdentifier(publicKey).identifier)
            )
            extensions.set(
                PrivateKeyUsageExtension.NAME,
                PrivateKeyUsageExtension(notBefore, notAfter)
            )

            val info = X509CertInfo().apply {
                set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
                set(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber(Random().nextInt() and 0x7fffffff))
                set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(AlgorithmId.get(sigAlgName)))
                set(X509CertInfo.SUBJECT, CertificateSubjectName(issuer))
                set(X509CertInfo.KEY, CertificateX509Key(publicKey))
                set(X509CertInfo.VALIDITY, CertificateValidity(notBefore, notAfter))
                set(X509CertInfo.ISSUER, CertificateIssuerName(issuer))
                set(X509CertInfo.EXTENSIONS, extensions)
            }
            // Signs with the new private key, using the same algorithm named in ALGORITHM_ID.
            return X509CertImpl(info).apply { sign(privateKey, sigAlgName) }
        }
    }
}
