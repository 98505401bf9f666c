/*
 * Three composable lambdas each render one string resource as a Text: the allow, settings and
 * close labels used around the scanner. Because they are stored values rather than functions, the
 * same lambda instance can be passed wherever such a content slot is expected.
 */
package com.evvalin.reversi.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.evvalin.reversi.R

/**
 * Labels read string resources, so they follow the device locale.
 */
object RoomScanComponents {
	/**
	 * RowScope receivers match a Material3 Button content slot.
	 */
	internal val scannerPermissionAllowLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.scanner_permission_allow))
    }
	internal val scannerPermissionSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.scanner_permission_settings))
    }
	internal val scannerCloseLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.scanner_close))
    }
}
