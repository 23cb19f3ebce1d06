/*
 * Declares read-only machine configuration: a required server URL and company name, nullable
 * optional settings, a certificate trust list and extra headers.
 */
package com.jetbrains.tbe.config.machine

import java.security.cert.X509Certificate
import kotlinx.datetime.Instant

interface TbeMachineConfig {
    val tbeServerUrl: String
    val companyName: String
    val companyLogoUrl: String?
    val overriddenAuthorization: String?
    val expiresAt: Instant?
    val httpsTrustStore: List<X509Certificate>
    val browserUrl: String?
    val additionalHeaders: Map<String, String>
    val ideAnalytics: IdeAnalyticsConfig?
}
