/*
 * Receives Logger output once its constructor turns tracing on and redirects Logger to it. Errors
 * and traces are printed in a console window that showConsole hides or shows, and status messages
 * go to the GUI's status line.
 */
package inria.apps.tuner.awt;

import inria.awt.Console;
import inria.awt.ConsoleListener;
import inria.awt.FontSet;
import inria.util.Logger;
import inria.util.LoggerInterface;

public class LoggerCatcher implements LoggerInterface, ConsoleListener {

	Console	console;
	GUI		parent;

	public LoggerCatcher(GUI parent) {
		this.parent = parent;
		Logger.setTrace(true);
        Logger.redirect(this);
		console = new Console(true, "WebTuner Trace");
		console.setFont(FontSet.getSmallFont());
		console.setListener(this);
	}

	/**
	 * Called through GUI.showConsole.
	 */
	public void showConsole(boolean stat) {
		console.setVisible(stat);
	}

	public void error(String msg) {
		if (console != null)
			console.println(msg);
	}

	public void trace(String msg) {
		if (console != null)
			console.println(msg);
	}

	/**
	 * Sends Logger status text to the window's status line instead of the console.
	 */
	public void status(String msg) {
		parent.showStatus(msg);
	}

	public void showBusy(int level) {}

	public void shown() {}
	
	public void hidden() {}
	
	public void cleared() {}

}
