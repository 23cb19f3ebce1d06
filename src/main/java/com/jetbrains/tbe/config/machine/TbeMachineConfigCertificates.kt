/*
 * Converts X509 certificates to and from PEM text with Bouncy Castle. Saving writes one
 * certificate into an in-memory PEM string. Loading parses the first PEM object, converts it to a
 * JCA certificate and checks its validity period against the current time, returning null when it
 * is expired or not yet valid. Parse and conversion failures become IllegalArgumentException
 * carrying the caller's index, so a caller loading several PEM blocks can tell which one failed.
 */
package com.jetbrains.tbe.config.machine

import java.io.StringReader
import java.io.StringWriter
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException
import java.security.cert.X509Certificate
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.openssl.PEMParser
import org.bouncycastle.openssl.jcajce.JcaPEMWriter

object TbeMachineConfigCertificates {
    fun saveCertificatePem(certificate: X509Certificate): String {
        return StringWriter().use {
            JcaPEMWriter(it).use { jcaPemWriter ->
                jcaPemWriter.writeObject(certificate)
            }
            // Read only after the PEM writer is closed, so its buffered output has been flushed
            // into the StringWriter.
            it.toString()
        }
    }

    /**
     * Utility function to load TbeMachineConfig certificate pem. If this certificate is expired, it returns `null`.
     * */
    fun loadCertificate(index: Int, pem: String): X509Certificate? {
        val pemCertificate = try {
            // Empty input or a non-certificate PEM object fails this cast and is reported with the
            // first 40 characters of the input.
            PEMParser(StringReader(pem)).readObject() as X509CertificateHolder
        } catch (t: Exception) {
            throw IllegalArgumentException(
                "Failed to parse certificate block at index $index. ${t.message}. PEM encoded certificate is expected, but was: ${pem.take(40)}",
                t
            )
        }
        val certificate = try {
            JcaX509CertificateConverter().getCertificate(pemCertificate)
        } catch (t: Exception) {
            throw IllegalArgumentException("Failed to load certificate at index $index. ${t.message}", t)
        }
        @Suppress("UsePropertyAccessSyntax")
        return try {
            certificate.checkValidity()
            certificate
        } catch (e: CertificateExpiredException) {
            null // just ignore expired certificates
        } catch (e: CertificateNotYetValidException) {
            null // just ignore not yet valid certificates
        } catch (t: Exception) {
            throw IllegalArgumentException("Certificate is no longer valid at index $index. ${t.message}", t)
        }
    }
}
