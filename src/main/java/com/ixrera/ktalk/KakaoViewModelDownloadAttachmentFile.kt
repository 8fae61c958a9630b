/*
 * Downloads a message's first attachment into the app cache directory.
 */
package com.ixrera.ktalk

/**
 * first() throws if the message has no attachments.
 */
internal suspend fun KakaoViewModel.downloadAttachmentFile(message: ChatMessage): DownloadedAttachment =
    client.downloadAttachment(
        appContext.cacheDir,
        message.entityKey,
        message.attachments.first().index,
        message.attachment.mime,
    )
