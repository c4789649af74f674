package inria.apps.caster.awt;

import inria.awt.Console;
import inria.awt.ConsoleListener;
import inria.awt.FontSet;
import inria.util.Logger;
import inria.util.LoggerInterface;

/**
 * caught all the messages and display it to a console.
 */
public class LoggerCatcher implements LoggerInterface, ConsoleListener {
    Console console;
    GUI parent;

    public LoggerCatcher(GUI parent) {
	this.parent = parent;
	// All Logger output is redirected here from this point. Messages logged before the console
	// exists are dropped by the null checks below.
	Logger.setTrace(true);
	Logger.redirect(this);
	console = new Console(true, "WebCaster Trace");
	console.setFont(FontSet.getSmallFont());
	console.setListener(this);
    }

    /**
     * make the console visible.
     */
    public void showConsole(boolean state) {
	console.setVisible(state);
    }

    /**
     * accept an error message to the logger.
     */
    public void error(String msg) {
	// console is null only during construction, between the redirect and the Console creation.
	if (console != null) {
	    console.println(msg);
	}
    }

    /**
     * accept a trace message to the logger.
     */
    public void trace(String msg) {
	if (console != null) {
	    console.println(msg);
	}
    }

    /**
     * Show a short status to the window of this logger.
     */
    public void status(String msg) {
	// Status messages go to the main window's status bar, not to the console.
	parent.showStatus(msg);
    }

    public void showBusy(int type) {
    }

    // callbacks
    public void shown() {
    }

    public void hidden() {
    }

    public void cleared() {
    }
}
