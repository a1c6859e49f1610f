package com.melmetor.app.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Response

/** Executes the request built for [path] and returns the raw OkHttp Response. */
internal suspend fun ApiClient.executeRaw(method: String, path: String, jsonBody: String?, authed: Boolean): Response =
    withContext(Dispatchers.IO) {
        // execute() blocks the calling thread, so the call is moved onto the IO dispatcher.
        http.newCall(request(method, path, jsonBody, authed)).execute()
    }
