package com.valletra.app

import android.content.Context
import com.valletra.app.data.local.UserPrefs
import com.valletra.app.data.network.AppApi
import com.valletra.app.data.repository.AppRepository
import java.io.IOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The app's one set of shared objects; the API's base URL is the setting "valletra.api.base.url", read at first use. */
class AppContainer(context: Context) {
    val prefs = UserPrefs(context)

    /** Images, the web screen's media and the API go through this client. A refused call throws with the server's message. */
    val coilImageClient: OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            val body = response.body?.string().orEmpty()
            response.close()
            throw IOException(
                runCatching { Json.parseToJsonElement(body).jsonObject["message"]!!.jsonPrimitive.content }
                    .getOrDefault("HTTP ${response.code}")
            )
        }
        response
    }.build()

    val repository by lazy {
        AppRepository(
            Retrofit.Builder()
                .baseUrl(System.getProperty("valletra.api.base.url") ?: "https://www.cosmeitu.com/")
                .client(coilImageClient)
                .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
                .build()
                .create(AppApi::class.java),
            prefs
        )
    }
}
