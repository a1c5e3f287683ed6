/*
 * Posts each reported ConsentLibExceptionK to a fixed url through the given OkHttp client, with
 * the request body built by errorMessageManager. The request is queued without blocking, and
 * whatever comes back is ignored. The info, debug and verbose log calls do nothing, so only errors
 * leave the device.
 */
package com.lorrefen.gdpr_cmplibrary.exception

import com.lorrefen.gdpr_cmplibrary.OkHttpCallbackImpl
import com.lorrefen.gdpr_cmplibrary.enqueue
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

internal class HttpErrorReporter(
    private val networkClient: OkHttpClient,
    private val errorMessageManager: ErrorMessageManager,
    private val url: String
) : Logger {

    override fun error(e: ConsentLibExceptionK) {
        val type: MediaType? = MediaType.parse("application/json")
        val body = RequestBody.create(type, errorMessageManager.build(e))

        Request.Builder()
            .url(url)
            .post(body)
            .header("Accept", type?.type() ?: "")
            .header("Content-Type", type?.type() ?: "")
            .build().let {
                // The request is only queued here, so error returns before it is sent.
                networkClient.newCall(it).enqueue(EmptyCallbackHandler)
            }
    }

    override fun i(tag: String, msg: String) {
        // only errors are reported
    }

    override fun d(tag: String, msg: String) {
        // only errors are reported
    }

    override fun v(tag: String, msg: String) {
        // only errors are reported
    }

    /**
     * This handler is shared by every report and does nothing with the result it gets.
     */
    private object EmptyCallbackHandler : (OkHttpCallbackImpl) -> Unit {
        override fun invoke(error: OkHttpCallbackImpl) {}
    }
}
