/*
 * Fetches a gateway-stored message attachment into the app cache directory and throws ApiException
 * before any network call when the message does not qualify.
 */
package com.ixrera.ktalk

suspend fun KakaoViewModel.downloadAttachmentForPlayback(message: ChatMessage): DownloadedAttachment {
        // Only attachments stored on the gateway carry a 64-character hex entity key.
        if (!Regex("[0-9a-f]{64}").matches(message.entityKey) || message.attachments.isEmpty()) {
            throw ApiException("이 첨부파일은 Gateway에 보관되어 있지 않습니다.")
        }
        // Only the first attachment's index is requested, so later attachments are never
        // downloaded here.
        return client.downloadAttachment(appContext.cacheDir, message.entityKey, message.attachments.first().index, message.attachment.mime)
    }
