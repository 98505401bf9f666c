package com.evvalin.reversi.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.evvalin.reversi.AppText
import com.evvalin.reversi.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun photoPickerScan(onJoinByScannedContent: (String) -> Unit, context: Context, uri: Uri, scanNotice: MutableState<String?>, showScanOptionsDialog: MutableState<Boolean>) {
    // Loading and QR decoding run on Dispatchers.Default, and an image that fails to load returns
    // null here.
    val scanned = withContext(Dispatchers.Default) {
        val resolver = context.contentResolver
        val bitmap = loadBitmapForQrDecode(resolver, uri)
        if (bitmap == null) return@withContext null
        decodeQrContent(bitmap)
    }
    // Null or blank content shows the notice, keeps the options dialog open and never reaches
    // onJoinByScannedContent.
    if (scanned.isNullOrBlank()) {
        scanNotice.value = AppText.string(R.string.evvalin_fixed_072)
        showScanOptionsDialog.value = true
        return
    }
    scanNotice.value = null
    showScanOptionsDialog.value = false
    onJoinByScannedContent(scanned)
}
