// Stand-in for the viewer, the other program that receives the live stream: a plain WebSocket
// client that joins a room and lets its caller read the offer and answer it.
package com.pelledex.stubs

import java.io.Closeable
import java.util.concurrent.CopyOnWriteArrayList

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

class Viewer(url: String, room: String, role: String = "receiver") : Closeable {

    val messages = CopyOnWriteArrayList<JSONObject>()

    private val socket = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { messages.add(JSONObject(text)) }
    })

    init { send(JSONObject().put("type", "join").put("role", role).put("room", room)) }

    fun send(msg: JSONObject) { socket.send(msg.toString()) }

    /** Waits for the first message of that type, running the main looper meanwhile. */
    fun await(type: String): JSONObject = awaitValue { messages.firstOrNull { it.optString("type") == type } }

    override fun close() { socket.close(1000, null) }
}
