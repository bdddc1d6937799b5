/*
 * Single-method callback whose onStatusChange takes no arguments.
 */
package com.lannovio.bluetooth.manage;

public interface OnObuFlashLedListener {
	public void onStatusChange();
}
