/*
 * Checks that RoomJoinContentParser.parse turns scanned or pasted content into a join target. A
 * link with a roomId and a ticket gives a Ticket, and a link or text with a valid six-character
 * code gives a RoomCode. Anything else gives null. Links are found whether they stand alone or sit
 * inside share text, escaped query values are decoded, and room codes come back upper-cased.
 */
package com.evvalin.reversi.online

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RoomJoinContentParserTest {
    @Test
    fun joinLinksAloneOrInsideTextGiveTicketOrRoomCode() {
        // The ticket is sent percent-escaped, with %2B and %2F, and must decode to t+1/2. The plus
        // sign stays a literal plus and the slash stays a slash.
        assertEquals(
            RoomJoinTarget.Ticket(roomId = "room-1", joinTicket = "t+1/2", gameId = "XIANGQI"),
            RoomJoinContentParser.parse("https://play.example/join?roomId=room-1&ticket=t%2B1%2F2&gameId=XIANGQI"),
        )
        // joinTicket is accepted as an alias, parameters may sit in the fragment, gameId is optional.
        assertEquals(
            RoomJoinTarget.Ticket(roomId = "r9", joinTicket = "abc", gameId = null),
            RoomJoinContentParser.parse("evvalin://open#/join?roomId=r9&joinTicket=abc"),
        )
        // A link that carries only roomCode gives a RoomCode, upper-cased from k7q2md to K7Q2MD.
        assertEquals(RoomJoinTarget.RoomCode("K7Q2MD"), RoomJoinContentParser.parse("https://play.example/join?roomCode=k7q2md"))
        // A roomId without a ticket and an invalid roomCode are not joinable.
        assertNull(RoomJoinContentParser.parse("https://play.example/join?roomId=r9&roomCode=K7Q2"))

        // A link inside share text, with trailing Chinese punctuation stripped.
        assertEquals(
            RoomJoinTarget.Ticket(roomId = "r1", joinTicket = "abc", gameId = "GOMOKU"),
            RoomJoinContentParser.parse("来下五子棋：https://play.example/join?roomId=r1&ticket=abc&gameId=GOMOKU。"),
        )
        // The link ends where the Chinese text after it begins.
        assertEquals(
            RoomJoinTarget.Ticket(roomId = "r1", joinTicket = "abc", gameId = null),
            RoomJoinContentParser.parse("快来加入 https://play.example/join?roomId=r1&ticket=abc，点击即可加入"),
        )
        // The full-width brackets and the exclamation mark around the link are not read as part of
        // the code, so AB12CD comes back without the closing bracket.
        assertEquals(
            RoomJoinTarget.RoomCode("AB12CD"),
            RoomJoinContentParser.parse("点开链接（https://play.example/join?roomCode=AB12CD）！"),
        )
    }

    @Test
    fun bareAndEmbeddedRoomCodes() {
        // Leading and trailing spaces and the newline are trimmed before the code is read.
        assertEquals(RoomJoinTarget.RoomCode("K7Q2MD"), RoomJoinContentParser.parse("  k7q2md \n"))
        // A code set apart by spaces inside Chinese text is still found.
        assertEquals(RoomJoinTarget.RoomCode("K7Q2MD"), RoomJoinContentParser.parse("快来加入房间 K7Q2MD 一起玩"))
        // A code can follow a colon and be followed by a comma, with no spaces around it.
        assertEquals(RoomJoinTarget.RoomCode("K7Q2MD"), RoomJoinContentParser.parse("房间号:k7q2md,快来"))
        // Junk: no code, a digit run that is too long, a 6-letter word inside text, blank.
        listOf("今天天气不错", "call 12345678 now", "join my friend", "https://example.com/about", "", "   ")
            .forEach { assertNull(it, RoomJoinContentParser.parse(it)) }
    }
}
