/*
 * An attachment downloaded to a cache file, with the MIME type it was saved under.
 */
package com.ixrera.ktalk

import java.io.File

data class DownloadedAttachment(val file: File, val mime: String)
