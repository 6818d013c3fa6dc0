/*
 * Creates the shared AppContainer in onCreate, which must run before Coil asks for its loader,
 * because that loader reuses the container's HTTP client.
 */
package com.valletra.app

import android.app.Application
import coil.ImageLoader
import coil.ImageLoaderFactory

class CosmeituApp : Application(), ImageLoaderFactory {
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
    }

    override fun newImageLoader(): ImageLoader = ImageLoader.Builder(this).okHttpClient(container.coilImageClient).build()
}
