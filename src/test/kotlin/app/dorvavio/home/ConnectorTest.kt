/*
 * Walks a Connector through an OAuth sign-in with PKCE over real HTTP on a free local port. The
 * steps are client registration, an authorize page holding a request value, and a six-digit pin
 * delivered through the connector's notify callback. Then comes a token exchange with the
 * verifier, and a JSON-RPC tools/list on /mcp with the bearer token. A wrong pin gets 403, while
 * the right one gets a 302 to the redirect URI carrying the code and the original state.
 */
package app.dorvavio.home

import java.net.ServerSocket
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Claude's sign-in to the connector, as Chief starts it: register, the owner's code, PKCE, a token, the tools. */
class ConnectorTest {
    private val http = HttpClient.newHttpClient()

    private fun call(url: String, body: String? = null, bearer: String? = null): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI(url)).apply {
            // The builder defaults to GET, so a request is a POST only when a body is given.
            if (body != null) POST(HttpRequest.BodyPublishers.ofString(body))
            if (bearer != null) header("Authorization", "Bearer $bearer")
        }.build(), HttpResponse.BodyHandlers.ofString())

    private fun json(r: HttpResponse<String>) = Json.parseToJsonElement(r.body()).jsonObject

    @Test
    fun claudeSignsInWithTheCodeSentToTheOwnerAndListsTheTools() {
        val told = LinkedBlockingQueue<String>()
        // The third callback receives the message meant for the owner, which is where the pin is
        // read from; the other callbacks return empty strings.
        val connector = Connector(HomeConfig(createTempDirectory("connector").toFile()), {}, { told.add(it) },
            { _, _, _ -> "" }, { "" })
        val base = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }.also { connector.start(it) }
        try {
            val redirect = "http://localhost:33418/callback"
            // The redirect is URL-encoded for query and form strings, and sent raw inside the JSON
            // registration.
            val back = URLEncoder.encode(redirect, Charsets.UTF_8)
            val client = json(call("$base/register", """{"redirect_uris":["$redirect"],"client_name":"Claude"}"""))
                .getValue("client_id").jsonPrimitive.content
            val verifier = "a-verifier-of-at-least-forty-three-characters-long-0123456789"
            // S256 challenge: the SHA-256 of the verifier in base64url without padding, which the
            // token step checks against the verifier sent there.
            val challenge = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
            val signIn = call("$base/authorize?response_type=code&client_id=$client&redirect_uri=$back" +
                "&code_challenge=$challenge&code_challenge_method=S256&state=s1").body()
            // The request value is read from the hidden form field on the sign-in page.
            val request = Regex("name=request value=\"([^\"]+)\"").find(signIn)!!.groupValues[1]
            // The pin is the six digits that follow "enter " in the owner's message.
            val pin = Regex("enter (\\d{6}) ").find(told.single())!!.groupValues[1]
            // The wrong pin is refused with 403, and the same request value is then accepted with
            // the right pin.
            assertEquals(403, call("$base/authorize", "request=$request&pin=012345").statusCode())

            val approved = call("$base/authorize", "request=$request&pin=$pin")
            assertEquals(302, approved.statusCode())
            val location = approved.headers().firstValue("Location").get()
            assertTrue(location.startsWith("$redirect?code=") && location.endsWith("&state=s1"), location)
            // The code runs from "code=" up to the next '&', which leaves out the state parameter.
            val code = location.substringAfter("code=").substringBefore('&')
            val token = json(call("$base/token", "grant_type=authorization_code&code=$code&client_id=$client" +
                "&redirect_uri=$back&code_verifier=$verifier")).getValue("access_token").jsonPrimitive.content

            val tools = json(call("$base/mcp", """{"jsonrpc":"2.0","id":1,"method":"tools/list"}""", token))
                .getValue("result").jsonObject.getValue("tools").jsonArray
                .map { it.jsonObject.getValue("name").jsonPrimitive.content }
            // Exact tool names, in this order.
            assertEquals(listOf("ask_chief", "handoff_to_home", "home_status", "ask_home", "reply_to_session"), tools)
        } finally {
            connector.stop()
        }
    }
}
