/*
 * Turns pasted or scanned text into a room to join: either a room id with a join ticket, or a
 * six-character room code. parse tries the whole text as a link, then each link-shaped substring,
 * then the whole text as a bare code, then a code inside other text, and returns the first hit or
 * null. parseJoinUrl collects query and fragment parameters into one map through
 * collectQueryParameters, which decodes each part. firstNonBlank then picks values, trying alias
 * keys in order.
 */
package com.evvalin.reversi.online

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object RoomJoinContentParser {
    // Room codes are six letters or digits, such as "K7Q2MD"; one inside other text must hold a
    // digit and stand apart from other letters and digits.
    private val exactRoomCodeRegex = Regex("[A-Z0-9]{6}")
    /**
     * The lookarounds reject a six-character run that sits inside a longer run of letters and
     * digits. For example, "join abc123 now" yields "ABC123", because the text is uppercased
     * before the search. "HELLOS" has no digit and does not match, and "ABC1234" is seven
     * characters and does not match.
     */
    private val embeddedRoomCodeRegex = Regex("(?<![A-Z0-9])(?=[A-Z]*[0-9])[A-Z0-9]{6}(?![A-Z0-9])", RegexOption.IGNORE_CASE)
    /**
     * Matches a scheme followed by "://" and a run of URL characters. The run stops at spaces,
     * quotes and CJK punctuation, so a link can be cut out of a sentence.
     */
    private val urlRegex = Regex("[A-Za-z][A-Za-z0-9+.-]*://[A-Za-z0-9._~:/?#\\[\\]@!$&()*+,;=%-]+")

    fun parse(rawContent: String): RoomJoinTarget? {
        val normalized = rawContent.trim()
        if (normalized.isBlank()) return null

        // The whole text is tried as a link before any scan. Because links are tried before codes,
        // a ticket or room-code link wins over a bare code found elsewhere in the text.
        parseJoinUrl(normalized)?.let { return it }
        urlRegex.findAll(normalized).forEach { match ->
            parseJoinUrl(match.value)?.let { return it }
        }

        // Locale.ROOT keeps uppercasing free of locale-specific letter rules, so lowercase input
        // matches the uppercase pattern.
        val upperCode = normalized.uppercase(Locale.ROOT)
        if (exactRoomCodeRegex.matches(upperCode)) {
            return RoomJoinTarget.RoomCode(upperCode)
        }

        // Only the first embedded code is used.
        embeddedRoomCodeRegex.find(upperCode)?.value?.let { embeddedCode ->
            return RoomJoinTarget.RoomCode(embeddedCode)
        }
        return null
    }

    private fun parseJoinUrl(content: String): RoomJoinTarget? {
        // The URL pattern admits '.', ')' and '!', so a link taken from a sentence may carry its
        // closing punctuation. For example, "...?roomCode=abc123." is trimmed to
        // "...?roomCode=abc123".
        val normalized = content.trim().trimEnd('.', ',', ';', '!', ')', '。', '，', '；', '！', '）')
        if (!normalized.contains("://")) return null

        // Text that is not valid URI syntax gives null instead of an exception.
        val uri = runCatching { URI(normalized) }.getOrNull() ?: return null
        val params = linkedMapOf<String, String>()
        collectQueryParameters(uri.rawQuery, params)

        // Parameters may also be carried after a '?' inside the URI fragment
        val hasDirectTicketParams = !params["roomId"].isNullOrBlank() && !params["ticket"].isNullOrBlank()
        // This checks only the "ticket" key, not "joinTicket", so a query with roomId and
        // joinTicket still reads the fragment. Query values stay in place because the first
        // occurrence wins.
        if (!hasDirectTicketParams) {
            // substringAfter with an empty default yields nothing when the fragment has no '?', so
            // "#top" adds no parameters.
            uri.rawFragment?.takeIf { it.isNotBlank() }?.let { fragment ->
                collectQueryParameters(fragment.substringAfter('?', ""), params)
            }
        }

        val roomId = firstNonBlank(params, "roomId")
        val ticket = firstNonBlank(params, "ticket", "joinTicket")
        // A ticket target needs both roomId and a ticket. gameId is optional and may be null.
        if (!roomId.isNullOrBlank() && !ticket.isNullOrBlank()) {
            return RoomJoinTarget.Ticket(
                roomId = roomId,
                joinTicket = ticket,
                gameId = firstNonBlank(params, "gameId")
            )
        }

        // A roomCode parameter must be exactly six letters or digits after uppercasing. "abc12" is
        // rejected, and the method returns null.
        val roomCode = firstNonBlank(params, "roomCode")?.uppercase(Locale.ROOT)
        if (!roomCode.isNullOrBlank() && exactRoomCodeRegex.matches(roomCode)) {
            return RoomJoinTarget.RoomCode(roomCode)
        }
        return null
    }

    private fun collectQueryParameters(rawQuery: String?, target: MutableMap<String, String>) {
        if (rawQuery.isNullOrBlank()) return
        rawQuery.split('&')
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { pair ->
                val separatorIndex = pair.indexOf('=')
                // A pair without '=' becomes a key with an empty value, such as "flag" giving
                // flag="". firstNonBlank ignores empty values.
                val key = if (separatorIndex >= 0) pair.substring(0, separatorIndex) else pair
                val value = if (separatorIndex >= 0) pair.substring(separatorIndex + 1) else ""
                val decodedKey = decodeQueryComponent(key)
                // The first occurrence of a key wins
                if (decodedKey.isNotBlank() && !target.containsKey(decodedKey)) {
                    target[decodedKey] = decodeQueryComponent(value)
                }
            }
    }

    /**
     * URLDecoder turns '+' into a space and decodes %xx escapes. A malformed escape such as "%zz"
     * throws, and the raw text is used instead. Both results are trimmed.
     */
    private fun decodeQueryComponent(value: String): String {
        return runCatching {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        }.getOrElse { value }.trim()
    }

    /**
     * Keys are tried in order, and a blank value under an earlier key falls through to the next
     * key.
     */
    private fun firstNonBlank(map: Map<String, String>, vararg keys: String): String? {
        return keys.asSequence()
            .mapNotNull { key -> map[key]?.takeIf { it.isNotBlank() } }
            .firstOrNull()
    }
}
