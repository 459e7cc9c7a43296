import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: makes the fonts, the menu's hooks and the canvas, and shows it. */
public final class DCThrill extends MIDlet
{
	public static Icon	font;
	public static Icon	menuFont;
	private MenuScreen	menu;

	protected void startApp()
	{
		// startApp runs again after every pause, so this check builds the tables, fonts and menu
		// only once. Later calls only show the canvas again.
		if (menu == null)
		{
			FixedMath.initTables();

			try
			{
				font = new Icon(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 0xffffff, 0);
				// Outline -1 means none, so the menu font is drawn as plain black text.
				menuFont = new Icon(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), 0, -1);
			}
			catch (java.io.IOException e)
			{
				// Icon throws only when it gets no font, and nothing can be drawn without one, so
				// start-up stops here.
				throw new RuntimeException(e.toString());
			}

			Painter.defaultFont = menuFont;
			Screen.midlet = this;
			menu = new MenuScreen(this);
			Screen.start(this, menu);
		}

		Display.getDisplay(this).setCurrent(Screen.view);
	}

	/** The phone paused the game: it comes back at the main menu. */
	protected void pauseApp()
	{
		// Asks the menu to return to its main screen; the race is not kept running while the phone
		// has the game paused.
		menu.requestExit();
	}

	protected void destroyApp(boolean unconditional)
	{
		Screen.stop();
	}

	/** Switches the language to the one at this index of Screen.getLinks(). */
	public void setLevel(int level)
	{
		Screen.openLink(Screen.getLinks()[level][1]);
	}
}
