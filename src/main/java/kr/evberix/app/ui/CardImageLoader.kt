/*
 * Loads card image bytes from a uri by delegating to prepareCardImage.
 */
package kr.evberix.app.ui

import android.content.Context
import android.net.Uri

internal suspend fun loadCardImageData(context: Context, uri: Uri): ByteArray = prepareCardImage(context, uri)
