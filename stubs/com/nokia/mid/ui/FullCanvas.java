// Stand-in for the Nokia phone's UI API, which the phone itself supplies; never part of the reader's jar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that is always full screen. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
