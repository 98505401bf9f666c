/*
 * Enumerates three filter choices for public rooms; declaration order fixes each ordinal.
 */
package com.evvalin.reversi.ui

enum class PublicRoomFilter {
    ALL,
    READY,
    WAITING
}
