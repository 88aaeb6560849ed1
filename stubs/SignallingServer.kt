// Stand-in for the signalling server: a WebSocket server on 127.0.0.1 that keeps rooms of
// senders and receivers and relays the WebRTC negotiation between them.
package com.pelledex.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.json.JSONArray
import org.json.JSONObject

class SignallingServer : Closeable {

    private class Client(val socket: WebSocket, val id: String) { var role = ""; var room: String? = null }

    private val server = MockWebServer()
    private val clients = ConcurrentHashMap<WebSocket, Client>()
    private val nextId = AtomicInteger(1)

    /** Every message read, with the role of the client that sent it, for tests to wait on. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()

    val url: String get() = "ws://127.0.0.1:${server.port}"

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(listener)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            val client = Client(webSocket, "client-${nextId.getAndIncrement()}")
            clients[webSocket] = client
            webSocket.send(JSONObject().put("type", "connected").put("clientId", client.id).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val client = clients[webSocket] ?: return
            val msg = try { JSONObject(text) } catch (e: Exception) { null }
            if (msg == null || !msg.has("type")) { webSocket.send(JSONObject().put("type", "error").put("message", "unreadable message").toString()); return }
            when (msg.getString("type")) {
                "join" -> join(client, msg.optString("role"), msg.optString("room", "default"))
                "offer", "answer", "ice-candidate" -> othersInRoom(client).forEach { it.socket.send(text) }
                "leave" -> leave(client)
            }
            received.add(client.role to msg)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { clients.remove(webSocket)?.let { leave(it) }; webSocket.close(1000, null) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { clients.remove(webSocket)?.let { leave(it) } }
    }

    private fun othersInRoom(client: Client) = clients.values.filter { it !== client && it.room != null && it.room == client.room }

    private fun join(client: Client, role: String, room: String) {
        if (client.room != null && client.room != room) leave(client)
        client.role = role; client.room = room
        val others = othersInRoom(client)
        val peers = JSONArray(others.map { JSONObject().put("role", it.role) })
        client.socket.send(JSONObject().put("type", "room-info").put("room", room).put("peers", peers).toString())
        others.forEach { it.socket.send(JSONObject().put("type", "peer-joined").put("peerRole", role).toString()) }
    }

    private fun leave(client: Client) {
        othersInRoom(client).forEach { it.socket.send(JSONObject().put("type", "peer-left").put("peerRole", client.role).toString()) }
        client.room = null
    }

    /** Sends a keep-alive ping to every client, which answers with "pong". */
    fun ping() { clients.keys.forEach { it.send(JSONObject().put("type", "ping").toString()) } }

    /** Waits for the first message of that type from a client of that role. */
    fun await(role: String, type: String): JSONObject =
        awaitValue { received.firstOrNull { it.first == role && it.second.optString("type") == type } }.second

    override fun close() = server.shutdown()
}
