/*
 * Fetches the game catalog and per-game manifests over HTTP and decodes the JSON bodies into
 * manifest types. Both public methods switch to the IO dispatcher, build a GET through executeGet,
 * which appends the client's capabilities as query parameters, and then decode the returned text.
 * A non-success status becomes a RoomServiceHttpException whose user message depends on the status
 * class. Base URL, capabilities, HTTP client and JSON settings are all fixed at construction.
 */
package com.evvalin.reversi.catalog

import com.evvalin.reversi.online.RoomServiceHttpException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpGameCatalogService(
    private val httpsBaseUrl: String = "https://games.example",
    private val capabilities: ClientCatalogCapabilities = ClientCapabilityRegistry.current(),
    private val client: OkHttpClient = defaultClient(),
    private val json: Json = defaultJson(),
) : GameCatalogService {
    override suspend fun fetchManifest(): RemoteGameCatalogManifest = withContext(Dispatchers.IO) {
        val response = executeGet(
            path = "/api/v1/catalog",
            serverErrorMessage = "游戏目录同步失败",
            clientErrorMessage = "游戏目录请求无效",
        )
        json.decodeFromString(response)
    }

    override suspend fun fetchGameManifest(gameId: String): RemoteGameManifest = withContext(Dispatchers.IO) {
        // Trimming and upper-casing means " go " and "Go" both request /api/v1/games/GO/manifest.
        val normalizedGameId = gameId.trim().uppercase()
        val response = executeGet(
            path = "/api/v1/games/$normalizedGameId/manifest",
            serverErrorMessage = "游戏配置同步失败",
            clientErrorMessage = "游戏配置请求无效",
        )
        json.decodeFromString(response)
    }

    /**
     * Blocking call, so callers must run it off the main thread. It returns the body text, or an
     * empty string when there is none.
     */
    private fun executeGet(
        path: String,
        serverErrorMessage: String,
        clientErrorMessage: String,
    ): String {
        // Client capabilities are sent as sorted query parameters so the server can filter the catalog
        val url = "$httpsBaseUrl$path".toHttpUrl().newBuilder().apply {
            capabilities.frameworkTypes.sortedBy { it.name }.forEach { framework ->
                addQueryParameter("framework", framework.name)
            }
            capabilities.capabilityIds.sorted().forEach { capabilityId ->
                addQueryParameter("capabilityId", capabilityId)
            }
            addQueryParameter("clientVersion", capabilities.clientVersion)
            // A protocol version of 1 is sent as protocolVersion=1.
            addQueryParameter("protocolVersion", capabilities.protocolVersion.toString())
        }.build()
        return Request.Builder()
            .url(url)
            .get()
            .build()
            .let(client::newCall)
            .execute()
            .use { response ->
                val body = response.body?.string().orEmpty()
                // The body is read before the status check so the exception can carry the raw
                // server text.
                if (!response.isSuccessful) {
                    // A status of 500 or above uses serverErrorMessage; any other failure, such as
                    // 404, uses clientErrorMessage.
                    throw RoomServiceHttpException(
                        statusCode = response.code,
                        userMessage = if (response.code >= 500) serverErrorMessage else clientErrorMessage,
                        rawBody = body,
                    )
                }
                // An empty success body is returned as an empty string, and decoding it then
                // fails.
                body
            }
    }

    companion object {
        /**
         * The connect, read and write phases each get a 20-second limit.
         */
        private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .build()

        private fun defaultJson(): Json = Json {
            // Fields the server adds are skipped, so richer manifests still decode.
            ignoreUnknownKeys = true
            encodeDefaults = true
            // A nullable property missing from the JSON decodes as null instead of causing an
            // error.
            explicitNulls = false
        }
    }
}
