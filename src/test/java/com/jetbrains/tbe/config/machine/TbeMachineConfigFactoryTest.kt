/*
 * Tests the machine config factory from end to end. They read every field from a file, refuse a
 * missing file and input holding only a company name, and keep only certificates valid now in the
 * HTTPS trust store. They also write a config out and read it back equal, and keep the
 * authorization value out of toString. Certificates are self-signed at run time, so the tests need
 * no fixture files.
 */
package com.jetbrains.tbe.config.machine

import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.util.Date
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.datetime.Instant
import kotlinx.serialization.json.JsonPrimitive
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class TbeMachineConfigFactoryTest {
    /**
     * Milliseconds in one day (86,400 s × 1000), used to shift certificate dates away from now.
     */
    private val day = 86_400_000L

    /**
     * Self-signs a 256-bit EC certificate with serial 1 and the same subject and issuer, valid
     * from now plus fromDays to now plus toDays, and returns its PEM text from the code under
     * test. For example, -1 and 10 gives a certificate valid now, -10 and -1 an expired one, and 1
     * and 10 one not yet valid.
     */
    private fun pem(name: String, fromDays: Long, toDays: Long): String {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val now = System.currentTimeMillis()
        val holder = JcaX509v3CertificateBuilder(
            X500Name("CN=$name"), BigInteger.ONE, Date(now + fromDays * day), Date(now + toDays * day),
            X500Name("CN=$name"), keys.public
        ).build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
        return TbeMachineConfigCertificates.saveCertificatePem(JcaX509CertificateConverter().getCertificate(holder))
    }

    /**
     * The extra text is spliced in right after companyName, so it must start with a comma.
     * JsonPrimitive quotes each PEM and escapes its line breaks.
     */
    private fun json(vararg pems: String, extra: String = "") = """{"tbeServerUrl": "https://tbe.test", "companyName": "Acme"$extra,
        "httpsTrustStorePem": [${pems.joinToString { JsonPrimitive(it).toString() }}]}""".toByteArray()

    @Test
    fun readsEveryFieldFromFileAndRefusesBadInput() {
        val file = Files.createTempFile("machine", ".json")
        // The unknown key means a successful read also shows that extra keys do not stop parsing.
        Files.write(file, json(extra = """, "companyLogoUrl": "https://logo", "overriddenAuthorization": "Bearer x",
            "expiresAt": "2030-01-02T03:04:05Z", "browserUrl": "https://browser", "additionalHeaders": {"X-A": "1"},
            "clientKey": "k1", "ideAnalytics": {"enabled": true}, "unknownKey": 42"""))
        val config = TbeMachineConfigFactory.fromConfigLocation(file)
        assertEquals("https://tbe.test", config.tbeServerUrl)
        assertEquals("Acme", config.companyName)
        assertEquals("https://logo", config.companyLogoUrl)
        assertEquals("Bearer x", config.overriddenAuthorization)
        assertEquals(Instant.parse("2030-01-02T03:04:05Z"), config.expiresAt)
        assertEquals("https://browser", config.browserUrl)
        assertEquals(mapOf("X-A" to "1"), config.additionalHeaders)
        assertEquals(IdeAnalyticsConfig(true), config.ideAnalytics)

        val missing = Path.of("/nonexistent/machine.json")
        // The error for a missing file must name the path.
        assertContains(assertFailsWith<IllegalArgumentException> { TbeMachineConfigFactory.fromConfigLocation(missing) }.message!!, missing.toString())
        // Input with no server URL and no trust store list must be refused.
        assertFailsWith<IllegalArgumentException> { TbeMachineConfigFactory.fromConfigData("""{"companyName": "Acme"}""".toByteArray()) }
    }

    @Test
    fun trustStoreKeepsOnlyValidCertificatesAndRefusesNonPem() {
        // Expired and not-yet-valid certificates are dropped without error, so only CN=valid is
        // left.
        val config = TbeMachineConfigFactory.fromConfigData(json(pem("expired", -10, -1), pem("valid", -1, 10), pem("future", 1, 10)))
        assertEquals(listOf("CN=valid"), config.httpsTrustStore.map { it.subjectX500Principal.name })

        // One non-PEM entry fails the whole read, and the message must point at its position, here
        // the second entry, index 1.
        val error = assertFailsWith<IllegalArgumentException> { TbeMachineConfigFactory.fromConfigData(json(pem("valid", -1, 10), "not a pem")) }
        assertContains(error.message!!, "index 1")
    }

    @Test
    fun writtenConfigReadsBackEqualAndListsEveryField() {
        val config = TbeMachineConfigFactory.fromConfigData(json(pem("valid", -1, 10), extra = """, "clientKey": "k1""""))
        val written = TbeMachineConfigFactory.toConfigData(config)
        val reread = TbeMachineConfigFactory.fromConfigData(written)
        assertEquals(config, reread)
        // The certificate list is also checked on its own, apart from whole-config equality.
        assertEquals(config.httpsTrustStore, reread.httpsTrustStore)
        val text = String(written, Charsets.UTF_8)
        // Unset fields must still appear in the written text, as browserUrl does with a null
        // value.
        listOf("companyLogoUrl", "overriddenAuthorization", "expiresAt", "browserUrl", "additionalHeaders", "clientKey", "ideAnalytics")
            .forEach { assertContains(text, "\"$it\"") }
        assertContains(text, "\"browserUrl\": null")
    }

    @Test
    fun toStringLeavesOutAuthorization() {
        val config = TbeMachineConfigFactory.fromConfigData(json(extra = """, "overriddenAuthorization": "secret-token""""))
        // The overridden authorization value must not show up in toString.
        assertFalse("secret-token" in config.toString())
    }
}
