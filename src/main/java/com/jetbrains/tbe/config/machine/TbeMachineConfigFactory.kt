/*
 * Reads and writes the machine configuration as UTF-8 JSON. fromConfigLocation reads the file
 * bytes and passes them to fromConfigData, which decodes them into a private serializable model,
 * turns its PEM trust-store entries into certificates and wraps both in a TbeMachineConfig
 * implementation. toConfigData rebuilds the model from any TbeMachineConfig and encodes it with
 * the same shared Json instance. Read and parse failures surface as IllegalArgumentException with
 * the original cause attached.
 */
package com.jetbrains.tbe.config.machine

import java.nio.file.Files
import java.nio.file.Path
import java.security.cert.X509Certificate
import kotlinx.datetime.Instant
import kotlinx.datetime.serializers.InstantIso8601Serializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object TbeMachineConfigFactory {
  fun fromConfigLocation(configFile: Path): TbeMachineConfig {
    val configData = try {
      Files.readAllBytes(configFile)
    }
    catch (t: Exception) {
      throw IllegalArgumentException("Failed to read TBE Machine configuration from $configFile. ${t.message}", t)
    }
    return fromConfigData(configData)
  }

  /**
   * ignoreUnknownKeys lets extra JSON fields be skipped on read. encodeDefaults writes fields
   * still at their default values, so written files contain every key.
   */
  private val parser: Json by lazy {
    Json {
      ignoreUnknownKeys = true
      encodeDefaults = true
      prettyPrint = true
    }
  }

  fun fromConfigData(data: ByteArray): TbeMachineConfig {
    try {
      val model = parser.decodeFromString<TbeMachineConfigData>(String(data, Charsets.UTF_8))
      // Each PEM string is passed with its list index; entries for which loadCertificate returns
      // null are dropped, so the certificate list can be shorter than the PEM list.
      val certificates = model.httpsTrustStorePem.mapIndexed(TbeMachineConfigCertificates::loadCertificate).filterNotNull()
      return TbeMachineConfigImpl(model, certificates)
    }
    catch (t: Throwable) {
      throw IllegalArgumentException("Failed to parse TBE Machine configuration file. ${t.message}", t)
    }
  }

  fun toConfigData(config: TbeMachineConfig): ByteArray {
    val model = TbeMachineConfigData(
      config.tbeServerUrl,
      config.companyName,
      config.companyLogoUrl,
      config.httpsTrustStore.map(TbeMachineConfigCertificates::saveCertificatePem),
      config.overriddenAuthorization,
      config.expiresAt,
      config.browserUrl,
      config.additionalHeaders,
      clientKey = (config as? TbeMachineConfigImpl)?.data?.clientKey,
      ideAnalytics = config.ideAnalytics?.let { IdeAnalyticsConfigData(it) }
    )
    return parser.encodeToString(model).toByteArray(Charsets.UTF_8)
  }

  val intelliJvmOpt: String
    get() = "jetbrains.tbe.trust"

  /**
   * tbeServerUrl and companyName have no defaults, so JSON lacking either one fails to decode.
   */
  @Serializable
  private data class TbeMachineConfigData(
    val tbeServerUrl: String,
    val companyName: String,
    val companyLogoUrl: String? = null,
    val httpsTrustStorePem: List<String> = emptyList(),
    val overriddenAuthorization: String? = null,
    @Serializable(with = InstantIso8601Serializer::class) val expiresAt: Instant? = null,
    val browserUrl: String? = null,
    val additionalHeaders: Map<String, String> = emptyMap(),
    val clientKey: String? = null,
    val ideAnalytics: IdeAnalyticsConfigData?  = null,
  )

  @Serializable
  data class IdeAnalyticsConfigData(val enabled: Boolean) {
    constructor(config: IdeAnalyticsConfig) : this(config.enabled)
  }

  private class TbeMachineConfigImpl(
    val data: TbeMachineConfigData,
    certificates: List<X509Certificate>,
  ) : TbeMachineConfig {
    override val tbeServerUrl: String
      get() = data.tbeServerUrl
    override val companyName: String
      get() = data.companyName
    override val companyLogoUrl: String?
      get() = data.companyLogoUrl
    override val httpsTrustStore: List<X509Certificate> = certificates
    override val overriddenAuthorization: String?
      get() = data.overriddenAuthorization
    override val expiresAt: Instant?
      get() = data.expiresAt

    override val browserUrl: String?
      get() = data.browserUrl

    override val additionalHeaders: Map<String, String>
      get() = data.additionalHeaders

    /**
     * Unlike the getters above, this is computed once at construction.
     */
    override val ideAnalytics: IdeAnalyticsConfig? = data.ideAnalytics?.let{ IdeAnalyticsConfig(it)}

    override fun toString(): String {
      return "TbeMachineConfig(tbeServerUrl='$tbeServerUrl', companyName='$companyName')"
    }

    /**
     * Equality and hashCode use only the decoded model, so the derived certificate list is not
     * compared.
     */
    override fun equals(other: Any?): Boolean {
      return data == (other as? TbeMachineConfigImpl)?.data
    }

    override fun hashCode(): Int {
      return data.hashCode()
    }
  }
}
