/*
 * Turns a photo the user picked into QR code text and acts on it. photoPickerScan runs
 * loadBitmapForQrDecode and then decodeQrContent on Dispatchers.Default, so the image read and
 * decode stay off the calling thread, and both helpers turn failure into null. A null or blank
 * result puts a notice in scanNotice and sets showScanOptionsDialog to true. Any other result
 * clears the notice and closes the dialog before the text goes to onJoinByScannedContent.
 */
package com.evvalin.reversi.ui

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun photoPickerScan(onJoinByScannedContent: (String) -> Unit, context: Context, uri: Uri, scanNotice: MutableState<String?>, showScanOptionsDialog: MutableState<Boolean>) {
    val scanned = withContext(Dispatchers.Default) {
        val bitmap = loadBitmapForQrDecode(context.contentResolver, uri)
        // An image that cannot be read ends the block with null, so it is handled the same way as
        // a photo with no QR code.
        if (bitmap == null) return@withContext null
        decodeQrContent(bitmap)
    }
    if (scanned.isNullOrBlank()) {
        scanNotice.value = AppText.string(R.string.evvalin_fixed_072)
        showScanOptionsDialog.value = true
        return
    }
    scanNotice.value = null
    showScanOptionsDialog.value = false
    onJoinByScannedContent(scanned)
}

// Reads the picked photo; an image that can't be opened or decoded gives null.
internal fun loadBitmapForQrDecode(resolver: ContentResolver, uri: Uri): Bitmap? = runCatching {
    resolver.openInputStream(uri)?.use(BitmapFactory::decodeStream)
}.getOrNull()

// The text of the first QR code ZXing finds in the bitmap, or null.
internal fun decodeQrContent(bitmap: Bitmap): String? {
    // One packed ARGB int per pixel, row by row. The stride equals the width, so the rows sit next
    // to each other, which is the layout RGBLuminanceSource expects.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    return runCatching {
        QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), mapOf(DecodeHintType.TRY_HARDER to true)).text
    }.getOrNull()
}
