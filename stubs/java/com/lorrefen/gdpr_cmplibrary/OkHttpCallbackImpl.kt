/*
 * Stand-in for part of the consent management library com.lorrefen.gdpr_cmplibrary, which no
 * registry serves: an OkHttp callback configured with lambdas, and Call.enqueue taking such a
 * configuration.
 */
package com.lorrefen.gdpr_cmplibrary

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * OkHttp callback whose two outcomes are set with onFailure and onResponse; an outcome without a
 * handler is dropped. The response is closed after its handler ran.
 */
class OkHttpCallbackImpl : Callback {

    private var failureHandler: ((Call, IOException) -> Unit)? = null
    private var responseHandler: ((Call, Response) -> Unit)? = null

    fun onFailure(handler: (Call, IOException) -> Unit) {
        failureHandler = handler
    }

    fun onResponse(handler: (Call, Response) -> Unit) {
        responseHandler = handler
    }

    override fun onFailure(call: Call, e: IOException) {
        failureHandler?.invoke(call, e)
    }

    override fun onResponse(call: Call, response: Response) {
        response.use { responseHandler?.invoke(call, it) }
    }
}

/**
 * Sends the call asynchronously with a callback configured by the block, e.g.
 * `call.enqueue { onFailure { _, e -> log(e) } }`.
 */
fun Call.enqueue(block: OkHttpCallbackImpl.() -> Unit) {
    val callback = OkHttpCallbackImpl()
    callback.block()
    enqueue(callback)
}
