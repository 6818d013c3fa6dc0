/*
 * Declares the site's endpoints as suspend calls that Retrofit implements over the container's
 * client. That client decodes bodies with unknown keys ignored and throws IOException with the
 * server's message on a non-success status. Paths have no leading slash, so they resolve under the
 * base URL's path. Signed-in calls take the full Authorization header value from the caller.
 */
package com.valletra.app.data.network

import com.valletra.app.data.model.AppConfig
import com.valletra.app.data.model.CoserDetail
import com.valletra.app.data.model.CoserItem
import com.valletra.app.data.model.FavoriteMutationResponse
import com.valletra.app.data.model.FavoritesResponse
import com.valletra.app.data.model.FeedItem
import com.valletra.app.data.model.HotVideoResponse
import com.valletra.app.data.model.LoginRequest
import com.valletra.app.data.model.LoginResponse
import com.valletra.app.data.model.LogoutResponse
import com.valletra.app.data.model.NotificationDigestResponse
import com.valletra.app.data.model.PageResponse
import com.valletra.app.data.model.UserProfile
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The site's app API; Retrofit creates it in AppContainer. */
interface AppApi {
    @GET("api/config")
    suspend fun getConfig(): AppConfig

    /**
     * page and per_page go out as query parameters; the reply's has_more drives further loading in
     * the grids.
     */
    @GET("api/discover")
    suspend fun getDiscover(@Query("page") page: Int, @Query("per_page") perPage: Int): PageResponse<FeedItem>

    @GET("api/cosers")
    suspend fun getCosers(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
        @Query("keyword") keyword: String
    ): PageResponse<CoserItem>

    @GET("api/cosers/{id}")
    suspend fun getCoserDetail(@Path("id") id: Int): CoserDetail

    /**
     * Unlike the other signed-in calls, this header may be null, and Retrofit then sends no
     * Authorization header.
     */
    @GET("api/hot-videos")
    suspend fun getHotVideos(@Header("Authorization") authorization: String?): HotVideoResponse

    @GET("api/notifications/digest")
    suspend fun getNotificationDigest(@Query("limit") limit: Int): NotificationDigestResponse

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @POST("api/auth/logout")
    suspend fun logout(@Header("Authorization") authorization: String): LogoutResponse

    @GET("api/me")
    suspend fun getMe(@Header("Authorization") authorization: String): UserProfile

    @GET("api/favorites")
    suspend fun getFavorites(@Header("Authorization") authorization: String): FavoritesResponse

    /**
     * Add and remove use the same path and differ only by method, POST versus DELETE; both return
     * the new favorite state and count.
     */
    @POST("api/favorites/{postId}")
    suspend fun addFavorite(@Header("Authorization") authorization: String, @Path("postId") postId: Int): FavoriteMutationResponse

    @DELETE("api/favorites/{postId}")
    suspend fun removeFavorite(@Header("Authorization") authorization: String, @Path("postId") postId: Int): FavoriteMutationResponse
}
