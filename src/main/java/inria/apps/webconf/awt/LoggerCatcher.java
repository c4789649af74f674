package inria.apps.webconf.awt;

import inria.awt.Console;
import inria.awt.ConsoleListener;
import inria.awt.FontSet;
import inria.util.Logger;
import inria.util.LoggerInterface;

/**
 * The LoggerCatcher class is here to display on a WebConf Console
 * the information provided by the Logger class on regards to trace and error messages.
 * When an instance of this class is created, it also redirect to itself the error and 
 * trace messages, that is the normal way to handle the Logger class. 
 * the Console window can be shown and hidden when the user asks for it through the menus.
 */

public class LoggerCatcher implements LoggerInterface, ConsoleListener
{
	Console console;
	GUI parent;
	
	// Enables tracing, redirects the Logger output here and creates the trace console
	public LoggerCatcher(GUI parent)
	{
		this.parent = parent;
		Logger.setTrace(true);
		// Output is redirected here before the console exists; error() and trace() drop any
		// message that arrives in between.
		Logger.redirect(this);
		console = new Console(true, "WebConf Trace");
		console.setFont(FontSet.getSmallFont());
		console.setListener(this);
	}

	// Allow to show and hide the Console window when the user asks for it through the menus
	public void showConsole(boolean show)
	{
		console.setVisible(show);
	}

	// Display the text informing of an error
	public void error(String s)
	{
		// Null until the constructor has created the console.
		if(console != null)
			console.println(s);
	}

	// Display the text informing of a trace message 
	public void trace(String s)
	{
		if(console != null)
			console.println(s);
	}

	// Display the information shown in the window status bar
	public void status(String s)
	{
		// Status text and the busy meter go to the main window, not to the console.
		parent.showStatus(s);		
	}

	// Allow to display a percentage bar on the window
	public void showBusy(int p)
	{
		parent.drawMeter(p);
	}

	// Implementation of the interface ConsoleListener
	public void shown() {}
	public void hidden() {}
	public void cleared() {}
}
