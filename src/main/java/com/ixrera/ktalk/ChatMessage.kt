/*
 * One chat message: text, direction, sender, kind and time, plus its attachments, emoticon,
 * reply preview and reactions. Everything after createdAt has a default.
 */
package com.ixrera.ktalk

data class ChatMessage(
    val id: String,
    val text: String,
    val direction: String,
    val senderName: String,
    val kind: String,
    val createdAt: String,
    val senderId: String = "",
    val entityKey: String = "",
    val attachments: List<MessageAttachment> = emptyList(),
    val attachment: MessageAttachmentMeta = MessageAttachmentMeta(),
    val emoticonSha256: String = "",
    val reply: MessageReply? = null,
    val type: Int = 0,
    val reactions: List<MessageReaction> = emptyList(),
    val emoticonPath: String = "",
)
