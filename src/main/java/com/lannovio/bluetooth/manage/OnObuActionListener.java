/*
 * Single-method callback; onStatusChange receives an int status code.
 */
package com.lannovio.bluetooth.manage;

public interface OnObuActionListener {
	public void onStatusChange(int status);
}
