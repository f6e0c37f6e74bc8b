// Stand-in for the android.sun.security.x509 classes LocalAdb builds its self-signed certificate
// with (no registry here serves them): only the members it calls. The certificate itself is built
// and signed by BouncyCastle, so CertificateFactory reads it back as a real X.509 certificate.
package android.sun.security.x509

import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERGeneralizedTime
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.DERTaggedObject
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import java.util.Date

/**
 * The name is kept as given and parsed by BouncyCastle only at signing. The real X500Name
 * constructor parses it at once and throws IOException on a bad name.
 */
class X500Name(val name: String)

class AlgorithmId private constructor(val name: String) {
    companion object {
        /**
         * Any name is accepted here, while the real get throws NoSuchAlgorithmException for an
         * unknown one.
         */
        fun get(name: String) = AlgorithmId(name)
    }
}

class CertificateAlgorithmId(val algorithm: AlgorithmId)

class CertificateVersion(val version: Int) {
    companion object {
        const val V3 = 2
    }
}

class CertificateSerialNumber(val serial: Int)

class CertificateSubjectName(val name: X500Name)

class CertificateIssuerName(val name: X500Name)

class CertificateValidity(val notBefore: Date, val notAfter: Date)

class CertificateX509Key(val key: PublicKey)

class KeyIdentifier(key: PublicKey) {
    val identifier: ByteArray = JcaX509ExtensionUtils().createSubjectKeyIdentifier(key).keyIdentifier
}

open class CertExtension(val oid: ASN1ObjectIdentifier, val value: ASN1Encodable)

class SubjectKeyIdentifierExtension(id: ByteArray) :
    CertExtension(Extension.subjectKeyIdentifier, SubjectKeyIdentifier(id)) {
    companion object {
        const val NAME = "SubjectKeyIdentifier"
    }
}

/** PrivateKeyUsagePeriod: [0] notBefore, [1] notAfter, both implicitly tagged GeneralizedTime. */
class PrivateKeyUsageExtension(notBefore: Date, notAfter: Date) : CertExtension(
    Extension.privateKeyUsagePeriod,
    DERSequence(arrayOf(DERTaggedObject(false, 0, DERGeneralizedTime(notBefore)), DERTaggedObject(false, 1, DERGeneralizedTime(notAfter))))
) {
    companion object {
        const val NAME = "PrivateKeyUsage"
    }
}

class CertificateExtensions {
    val all = LinkedHashMap<String, CertExtension>()

    fun set(name: String, ext: CertExtension) {
        all[name] = ext
    }
}

class X509CertInfo {
    val fields = HashMap<String, Any>()

    /**
     * Any name and value are stored. The real set rejects unknown names, and values of the wrong
     * type, with CertificateException.
     */
    fun set(name: String, value: Any) {
        fields[name] = value
    }

    internal inline fun <reified T> get(name: String): T = fields[name] as T

    companion object {
        const val VERSION = "version"
        const val SERIAL_NUMBER = "serialNumber"
        const val ALGORITHM_ID = "algorithmID"
        const val SUBJECT = "subject"
        const val KEY = "key"
        const val VALIDITY = "validity"
        const val ISSUER = "issuer"
        const val EXTENSIONS = "extensions"
    }
}

/** BouncyCastle always builds version 3 and signs with the algorithm [sign] is given. */
class X509CertImpl(private val info: X509CertInfo) : Certificate("X.509") {
    private var signed: X509Certificate? = null

    fun sign(key: PrivateKey, algorithm: String) {
        val validity = info.get<CertificateValidity>(X509CertInfo.VALIDITY)
        val builder = X509v3CertificateBuilder(
            org.bouncycastle.asn1.x500.X500Name(info.get<CertificateIssuerName>(X509CertInfo.ISSUER).name.name),
            BigInteger.valueOf(info.get<CertificateSerialNumber>(X509CertInfo.SERIAL_NUMBER).serial.toLong()),
            validity.notBefore, validity.notAfter,
            org.bouncycastle.asn1.x500.X500Name(info.get<CertificateSubjectName>(X509CertInfo.SUBJECT).name.name),
            SubjectPublicKeyInfo.getInstance(info.get<CertificateX509Key>(X509CertInfo.KEY).key.encoded),
        )
        info.get<CertificateExtensions?>(X509CertInfo.EXTENSIONS)?.all?.values?.forEach { builder.addExtension(it.oid, false, it.value) }
        signed = JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder(algorithm).build(key)))
    }

    private val cert: X509Certificate get() = checkNotNull(signed) { "certificate not signed" }

    override fun getEncoded(): ByteArray = cert.encoded

    override fun verify(key: PublicKey) = cert.verify(key)

    override fun verify(key: PublicKey, sigProvider: String) = cert.verify(key, sigProvider)

    override fun toString() = cert.toString()

    override fun getPublicKey(): PublicKey = cert.publicKey
}
