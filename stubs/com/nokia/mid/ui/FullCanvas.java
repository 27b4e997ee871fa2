/*
 * Stand-in for Nokia's device class com.nokia.mid.ui.FullCanvas, which no registry serves: a
 * plain MIDP Canvas that switches itself to full-screen mode, so the game owns the whole screen
 * in MicroEmulator.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
