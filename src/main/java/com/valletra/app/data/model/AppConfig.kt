package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ===== 应用配置 =====

@Serializable
data class AppConfig(
    @SerialName("site_name") val siteName: String = "",
    @SerialName("site_description") val siteDescription: String = "",
    @SerialName("web_url") val webUrl: String = "",
    @SerialName("member_center_url") val memberCenterUrl: String = "",
    @SerialName("vip_purchase_url") val vipPurchaseUrl: String = "",
    @SerialName("register_url") val registerUrl: String = "",
    @SerialName("share_app_url") val shareAppUrl: String = "",
    @SerialName("share_app_text") val shareAppText: String = "",
    @SerialName("android_update_manifest_url") val androidUpdateManifestUrl: String = ""
)
