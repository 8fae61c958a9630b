/*
 * One chat room as the bridge lists it: name, latest preview and its time, unread count, avatar
 * source, whether sending is allowed (and why not) and the direction of the latest preview.
 */
package com.ixrera.ktalk

data class ChatRoom(
    val id: String,
    val name: String,
    val preview: String,
    val previewAt: String,
    val unread: Int,
    val type: String,
    val avatarKind: String,
    val peerId: String,
    val avatarPeerIds: List<String>,
    val sendAllowed: Boolean,
    val sendReason: String,
    val memberCount: Int,
    val previewDirection: String,
)
