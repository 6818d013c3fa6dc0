package com.valletra.app.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 用户资料
 */
@Serializable
data class UserProfile(
    val id: Int = 0,
    val username: String = "",
    @SerialName("display_name") val displayName: String = "",
    val avatar: String = "",
    @SerialName("vip_level") val vipLevel: Int = 0,
    @SerialName("vip_name") val vipName: String = "",
    @SerialName("vip_expire_text") val vipExpireText: String = "",
    @SerialName("vip_expire_raw") val vipExpireRaw: String = "",
    @SerialName("user_level") val userLevel: Int = 0,
    @SerialName("favorite_count") val favoriteCount: Int = 0,
    @SerialName("member_center_url") val memberCenterUrl: String = "",
    @SerialName("vip_purchase_url") val vipPurchaseUrl: String = ""
)
