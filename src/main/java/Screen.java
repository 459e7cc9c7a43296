/*
 * Runs the menu as a table-driven state machine on its own thread. Each pass of run calls tick
 * while holding the Screen.class lock, and View's paint and the key handler take the same lock, so
 * ticks, paints and keys never interleave. go switches screens by finding a row of SCREENS. A jump
 * screen is resolved at once; any other screen starts a load that tick advances one loader step
 * per frame until enter builds its panel. After that, tick lets the menu hook change screens and
 * turns the panel's events into commands and new screens, while strings, images, sound, records
 * and soft key labels are shared static state.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The menu engine: the frame loop, the table of screens, strings, sound, settings and the canvas
 * (View). It runs MenuScreen's hooks; a static getWidth() cannot live in a Canvas subclass, so the
 * canvas is the nested View.
 */
public final class Screen implements Runnable
{
	/** Screen kinds. */
	static final int				CUSTOM		= 0;
	static final int				LIST		= 1;
	static final int				POPUP		= 2;
	/**
	 * A jump screen is never shown: go passes on at once to the target of its first row whose
	 * condition holds.
	 */
	static final int				JUMP		= 3;
	/**
	 * A dynamic screen has no rows in the table; the hooks fill its panel.
	 */
	static final int				DYNAMIC		= 4;

	static final int				NONE		= -1;
	/**
	 * As a target, this stops the loop and destroys the MIDlet.
	 */
	static final int				EXIT		= -9;

	/**
	 * One row a screen: id, kind, title text, loader, exit for -2 and back, exit for -3 and for
	 * rows of a dynamic list or with no action key, left and right soft key texts; then rows of six:
	 * text, type, command, target, condition (0 always) and style. A jump screen takes its first row whose condition holds.
	 */
	static final int[][]			SCREENS		= {
			{ 30, CUSTOM, -1, 3, 7, NONE, 1, -1 },
			{ 7, JUMP, -1, -1, NONE, NONE, -1, -1, -1, 0, -1, 34, 43, 0, -1, 0, -1, 31, 0, 0 },
			{ 34, CUSTOM, -1, -1, 31, 31, -1, 5 },
			{ 31, CUSTOM, -1, 4, 2, NONE, 1, -1 },
			{ 2, JUMP, -1, -1, NONE, NONE, -1, -1, -1, 0, -1, 8, 42, 0, -1, 0, -1, 0, 0, 0 },
			{ 8, DYNAMIC, 13, -1, NONE, 11, 1, 5 },
			{ 11, LIST, 44, -1, NONE, NONE, 1, -1, 18, 0, 19, 46, 0, 0, 19, 0, 20, 46, 0, 0, 12, 2, 29, NONE, 0, 0 },
			{ 46, LIST, 6, -1, 0, NONE, 1, 5, 45, 1, -1, NONE, 0, 0, 20, 0, 28, 0, 0, 0, 12, 2, 14, NONE, 0, 0 },
			{ 0, LIST, -1, 0, EXIT, NONE, 1, 8, 79, 0, 28, 36, 0, 0, 10, 0, 4, 32, 0, 0, 3, 0, 5, 27, 0, 0, 4, 0, 28, 4, 0, 0, 11, 0, 28,
					19, 0, 0, 6, 0, 28, 6, 0, 0, 9, 0, 28, 33, 0, 0, -1, 0, -1, NONE, 0, 0, 47, 0, 28, 41, 0, 0, 80, 0, 28, 3, 45, 0, -1, 0,
					-1, NONE, 0, 0, 8, 0, 28, EXIT, 44, 0 },
			{ 3, LIST, 80, -1, 0, NONE, 1, 5, 80, 0, 28, 38, 46, 0, 5, 0, 28, 0, 0, 0 },
			{ 38, CUSTOM, -1, -1, 3, 3, -1, 5 },
			{ 36, CUSTOM, -1, -1, 0, 0, -1, 5 },
			{ 35, CUSTOM, -1, -1, 28, 28, -1, 5 },
			{ 39, CUSTOM, -1, -1, 23, 23, -1, 5 },
			{ 32, CUSTOM, -1, -1, 0, 0, 1, 5 },
			{ 33, CUSTOM, -1, -1, 0, 0, 1, 5 },
			{ 4, LIST, 4, -1, 0, NONE, 1, 5, 13, 3, 28, NONE, 0, 0, 12, 2, 15, NONE, 0, 0, -1, 0, -1, NONE, 0, 0, 13, 0, 28, 9, 0, 0, 14,
					0, 19, NONE, 0, 0, 15, 0, 20, NONE, 0, 0, 17, 0, 28, 12, 0, 0 },
			{ 9, DYNAMIC, 13, -1, 4, 4, 1, 5 },
			{ 12, POPUP, 17, -1, 0, NONE, 1, 5, 18, 0, 16, 0, 0, 0, 19, 0, 6, 0, 0, 0 },
			{ 6, LIST, 6, -1, 0, NONE, -1, 5, 42, 1, -1, NONE, 0, 0, 43, 4, -1, NONE, 0, 160 },
			{ 19, LIST, 11, -1, 0, NONE, 1, 5, 48, 1, -1, NONE, 0, 0, 38, 0, 11, 17, 0, 0, 39, 0, 12, 20, 0, 0, 40, 0, 13, 29, 0, 0, 41,
					0, 28, 25, 50, 0, 17, 0, 18, 19, 0, 5, 17, 0, 31, NONE, 47, 0 },
			{ 17, DYNAMIC, 38, -1, 19, NONE, -1, 5 },
			{ 20, DYNAMIC, 39, -1, 19, NONE, -1, 5 },
			{ 29, DYNAMIC, 40, -1, 19, NONE, -1, 5 },
			{ 25, DYNAMIC, 41, -1, 19, NONE, -1, 5 },
			{ 27, LIST, 24, -1, 0, 28, 1, 5, 21, 0, 7, 28, 0, 0, 22, 0, 8, 28, 0, 0, 23, 0, 9, 28, 0, 0 },
			{ 28, DYNAMIC, 25, -1, 27, 65537, 1, 5 },
			{ 65537, DYNAMIC, 26, 11, 28, NONE, -1, -1 },
			{ 1, JUMP, -1, -1, NONE, NONE, -1, -1, -1, 0, 10, 37, 0, 0 },
			{ 37, CUSTOM, -1, 2, NONE, NONE, -1, 27 },
			{ 24, POPUP, 27, -1, 37, NONE, 1, 5, 28, 0, 28, 37, 0, 0, 29, 0, 28, 10, 0, 0, 30, 0, 35, 43, 0, 0 },
			{ 43, JUMP, -1, -1, NONE, NONE, -1, -1, -1, 0, -1, 35, 45, 0, -1, 0, -1, 28, 0, 0 },
			{ 10, LIST, 29, -1, 37, NONE, 1, 5, 28, 0, 28, 37, 0, 0, -1, 0, -1, NONE, 0, 0, 12, 2, 30, NONE, 0, 0, -1, 0, -1, NONE, 0, 0,
					32, 0, 37, 37, 0, 0 },
			{ 26, DYNAMIC, 31, -1, 22, 22, 1, 5 },
			{ 22, JUMP, -1, -1, NONE, NONE, -1, -1, -1, 0, 28, 44, 53, 0, -1, 0, 28, 39, 46, 0, -1, 0, 28, 23, 0, 0 },
			{ 44, POPUP, 73, -1, 23, NONE, 1, 5, 34, 0, 36, 23, 0, 0, 20, 0, 28, 23, 0, 0 },
			{ 23, LIST, 31, -1, 28, NONE, 1, 5, 74, 1, -1, NONE, 55, 0, 32, 0, 37, 37, 0, 0, 33, 0, 28, 40, 56, 0, 34, 0, 22, 65537, 48,
					0, 35, 0, 38, 65537, 51, 0, 35, 0, 23, 65537, 52, 0, 36, 0, 34, 28, 0, 0, 37, 0, 33, 0, 0, 0, 76, 1, -1, NONE, 54, 0, 77,
					1, -1, NONE, 49, 0 },
			{ 40, CUSTOM, -1, -1, 23, 23, -1, 5 },
			{ 41, CUSTOM, -1, 5, 0, 65540, -1, 5 },
			{ 65540, CUSTOM, -1, -1, 0, 41, -1, 5 } };

	/**
	 * The code names the string resource "/<code>.txt" that openLink reads.
	 */
	private static final String[][]	LANGUAGES	= { { "English", "en" }, { "Deutsch", "de" } };
	private static final String[]	SEPARATORS	= { " ", "-", ": " };

	static DCThrill					midlet;
	static MenuScreen				menu;
	static View						view;
	/**
	 * Id of the screen shown or being loaded; NONE until the first go.
	 */
	static int						screen		= NONE;
	static Painter					panel;
	/**
	 * The SCREENS row of screen.
	 */
	private static int[]			definition;
	/**
	 * The screen left by the last go, handed to the hooks when the new one is entered.
	 */
	private static int				from;
	/**
	 * Steps already run and the total, which comes from the loader hook in go.
	 */
	private static int				loadStep;
	private static int				loadSteps;
	/**
	 * Milliseconds the load stays up after its steps; tick counts it down.
	 */
	private static int				loadTime;
	private static boolean			loading;
	/**
	 * String id to text for the current language; empty until a language file has been read.
	 */
	private static Hashtable		strings		= new Hashtable();
	private static int				language;
	private static final Hashtable	images		= new Hashtable();
	/**
	 * 0 (off) to 5; every slider row built shows it.
	 */
	private static int				volume		= 3;
	private static Player			player;
	/**
	 * String ids of the left and right soft key labels, -1 for no label.
	 */
	private static final int[]		softTexts	= { -1, -1 };
	private static int				barHeight;
	private static String			barText;
	private static AdPanel			adPanel;
	/**
	 * Cleared by stop; the frame loop ends after its current frame.
	 */
	private static boolean			running;

	/** The canvas: hands keys and paints to the engine. */
	static final class View extends Canvas
	{
		View()
		{
			setFullScreenMode(true);
		}

		protected void paint(Graphics g)
		{
			// Painting holds the same lock as tick and key, so a frame is never painted halfway
			// through a screen change.
			synchronized (Screen.class)
			{
				Screen.paint(g);
			}
		}

		protected void keyPressed(int key)
		{
			key(key, 0);
		}

		protected void keyReleased(int key)
		{
			key(key, 1);
		}

		protected void showNotify()
		{
			menu.setActive(true);
		}

		protected void hideNotify()
		{
			// Under the lock, so the input reset cannot land in the middle of a tick.
			synchronized (Screen.class)
			{
				menu.setActive(false);
				menu.resetInput();
			}
		}
	}

	/** Makes the canvas and starts the frame loop at the logo. */
	static void start(DCThrill owner, MenuScreen hooks)
	{
		midlet = owner;
		menu = hooks;
		view = new View();
		// A blank pager is in place before any screen has built one.
		Session.pager = new Painter();
		running = true;
		// The logo screen starts loading before the thread exists, so the first tick already runs
		// its load steps.
		go(30);
		new Thread(new Screen()).start();
	}

	static void stop()
	{
		running = false;
		resetKeys();
	}

	public void run()
	{
		long last = System.currentTimeMillis();

		while (running)
		{
			long now = System.currentTimeMillis();

			synchronized (Screen.class)
			{
				// ms is the real time since the last frame, so a slow frame hands more than the 30
				// ms sleep to the hooks.
				tick((int) (now - last));
			}

			last = now;

			// The repaint is requested outside the lock; tick, key and go set the flag.
			if (Session.dirty)
			{
				Session.dirty = false;
				view.repaint();
			}

			try
			{
				Thread.sleep(30);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** One frame: a load step, or the screen's hook and its panel's event. */
	static void tick(int ms)
	{
		if (loading)
		{
			Session.dirty = true;

			if (loadStep < loadSteps)
			{
				// One loader step per frame keeps a long load moving while paint shows its
				// progress.
				menu.setOptionValue(definition[3], loadStep++);
			}
			else if (loadTime > 0)
			{
				// While screens 32 and 33 wait out their load time, MenuScreen2 runs once per
				// frame.
				if (screen == 32 || screen == 33)
				{
					MenuScreen2.resourcePath = "/65548";
					new MenuScreen2().run();
				}

				loadTime -= ms;
			}
			else
			{
				enter();
			}

			return;
		}

		// The hook may leave the screen: a screen id, -2 for the back exit in column 4, or -3 for
		// the next exit in column 5. Any other negative result keeps the screen and lets the
		// panel's event be handled.
		int result = menu.handleKey(screen, ms);

		if (result >= 0 || result == -2 || result == -3)
		{
			go(result >= 0 ? result : definition[result == -2 ? 4 : 5]);
			return;
		}

		// Custom screens have no panel and so produce no events here.
		int[] event = panel != null ? panel.update(ms) : null;

		if (event == null)
		{
			return;
		}

		Session.dirty = true;
		int row = event[0];

		if (event[1] == Painter.BACK)
		{
			// Back always follows column 4; where that is NONE, go does nothing and the screen
			// stays.
			go(definition[4]);
		}
		else if (row < panel.count && panel.kinds[row] != 1)
		{
			// Rows marked kind 1 (locked) are ignored above, so their command never runs.
			int command = panel.commands[row];

			if (command >= 0)
			{
				menu.onCommand(command);
				// The sound rows change the volume that the slider shows.
				menu.setItemFlag(screen, panel, 2);
			}

			// A row's target follows an action command; another command keeps the screen unless it
			// has a next exit.
			if (event[1] == Painter.SELECT)
			{
				// Dynamic screens have no table rows to index, so they always take the next exit.
				// For example, selecting row 0 of screen 0 (command 28) reads definition[8 + 0 * 6
				// + 3], which is 36, when 28 is an action key; otherwise it takes column 5, which
				// is NONE there, so the screen stays.
				boolean action = MenuScreen.isActionKey(command) && definition[1] != DYNAMIC;
				go(action ? definition[8 + row * 6 + 3] : definition[5]);
			}
		}
	}

	private static int[] find(int id)
	{
		for (int i = 0; i < SCREENS.length; i++)
		{
			if (SCREENS[i][0] == id)
			{
				return SCREENS[i];
			}
		}

		// An id with no row is a hard error, not a silent no-op.
		throw new IllegalArgumentException("screen " + id);
	}

	private static boolean holds(int condition)
	{
		// Condition 0 always holds; any other value is asked of the menu hook.
		return condition == 0 || menu.isEnabled(condition);
	}

	/** Leaves the screen shown and starts loading the next. */
	static void go(int to)
	{
		if (to == NONE)
		{
			return;
		}

		if (to == EXIT)
		{
			stop();
			midlet.notifyDestroyed();
			return;
		}

		// The loader of the screen being left gets its release hook before the new screen is set
		// up.
		if (definition != null && definition[3] >= 0)
		{
			menu.releaseOption(definition[3]);
		}

		from = screen;
		screen = to;
		definition = find(to);

		if (definition[1] == JUMP)
		{
			// The hooks see the move into the jump screen with no panel.
			menu.onKeyPressed(from, to, null);

			// For example, screen 7 goes to 34 when condition 43 holds and otherwise to 31, whose
			// condition is 0. Each jump screen in the table ends with a row whose condition is 0,
			// so a jump always leaves.
			for (int row = 8; row < definition.length; row += 6)
			{
				if (holds(definition[row + 4]))
				{
					if (definition[row + 2] >= 0)
					{
						menu.onCommand(definition[row + 2]);
					}

					// The target may itself be a jump screen, which recurses.
					go(definition[row + 3]);
					return;
				}
			}
		}

		panel = null;
		loadStep = 0;
		// A screen with no loader (-1) has no steps and goes straight to its timed wait.
		loadSteps = definition[3] >= 0 ? menu.getOptionValue(definition[3]) : 0;
		loadTime = MenuScreen.getLoadTime(to);
		loading = true;
		Session.dirty = true;
	}

	/** The load is over: build the panel, set the soft keys and tell the hooks. */
	private static void enter()
	{
		loading = false;
		clearSoftKeys();

		for (int slot = 0; slot < 2; slot++)
		{
			// Slot 0 uses column 6 and code 1, slot 1 uses column 7 and code 3. Custom screens
			// always get their labels; on other screens isValidPair can leave a slot without its
			// label.
			if (definition[6 + slot] >= 0 && (definition[1] == CUSTOM || !MenuScreen.isValidPair(slot << 1, screen)))
			{
				setSoftKey(definition[6 + slot], 1 + (slot << 1));
			}
		}

		if (definition[1] != CUSTOM)
		{
			// Custom screens keep a null panel; they paint and take keys only through the hooks.
			panel = build(screen, definition, new Painter());
			Session.pager = panel;
		}

		menu.onLoad(screen, 1);
		menu.onKeyPressed(from, screen, panel);
	}

	/** Fills a screen's panel through the hooks. */
	static Painter build(int id, int[] def, Painter p)
	{
		// Screen 3, for example, has 20 columns, so (20 - 8) / 6 gives 2 rows.
		int rows = (def.length - 8) / 6;
		menu.setItemFlag(id, p, 1);
		// Popups pass style 0 and every other kind passes 1.
		menu.setItemValue(id, p, 1, rows, def[1] == POPUP ? 0 : 1);

		if (def[2] >= 0)
		{
			menu.setLabel(p, getString(def[2]), null, 0);
		}
		else
		{
			// With no title string (-1), image 65555 serves as the title.
			MenuScreen.setImageLabel(p, null, getImage(65555), 0);
		}

		// Dynamic screens skip the table rows entirely and leave their rows to the hooks.
		for (int row = 0; row < rows && def[1] != DYNAMIC; row++)
		{
			int at = 8 + row * 6;

			// Skipped rows keep a null text, so Painter neither lays them out nor gives them
			// focus.
			if (def[at] < 0 || !holds(def[at + 4]))
			{
				continue;
			}

			String text = menu.getLabelText(id, def[at], row);
			// Painter's setChoices and setSlot reuse commands[row], so the command is stored
			// before the row is filled.
			p.commands[row] = def[at + 2];

			if (def[at + 1] == Painter.CHOICE)
			{
				// The game's one choice row picks a language.
				String[] names = new String[LANGUAGES.length];

				for (int i = 0; i < names.length; i++)
				{
					names[i] = LANGUAGES[i][0];
				}

				// The current language starts out chosen.
				menu.setListItem(id, p, row, text, null, null, names, null, null, language);
			}
			else if (def[at + 1] == Painter.SLOT)
			{
				// A slot row's last column is its y offset in the panel.
				menu.setItemLabel(id, p, row, text, null, null, 0, def[at + 5], Painter.LABEL);
			}
			else
			{
				// A non-zero style is passed to the slot hook along with the row.
				if (def[at + 5] != 0)
				{
					menu.setItemSlot(id, p, def[at + 5], row);
				}

				menu.setItemText(id, p, row, def[at + 1], text, null, null, def[at + 2]);
			}
			// Every slider of the game sets the volume.
			p.values[row] = volume;
		}

		menu.setItemFlag(id, p, 2);
		// Popups take frame 4, which Painter sizes to its content; other screens take 0.
		MenuScreen.setPageFrame(p, def[1] == POPUP ? 4 : 0);
		menu.layoutPage(p);
		// reset puts focus on the last selection or the first focusable row, so it must follow the
		// layout.
		p.reset();
		return p;
	}

	static void key(int key, int kind)
	{
		synchronized (Screen.class)
		{
			// Keys are dropped while a screen is loading.
			if (loading)
			{
				return;
			}

			// A soft key counts only when pressed and when its slot shows a label. It then becomes
			// key 1 (left) or 3 (right) with kind 3, which Painter.onKey turns into SELECT or BACK
			// through keyType.
			if (key == -6 || key == -7)
			{
				int text = softTexts[key == -6 ? 0 : 1];

				if (kind != 0 || text < 0)
				{
					return;
				}

				key = key == -6 ? 1 : 3;
				kind = 3;
			}

			if (panel != null)
			{
				// The panel gets the key before the screen's hook does.
				panel.onKey(key, kind);
			}

			menu.onKeyEvent(screen, key, kind);
			Session.dirty = true;
		}
	}

	static void paint(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		g.setClip(0, 0, w, h);

		if (loading)
		{
			// Progress is in percent: for example, 3 of 6 steps gives 50, and a load with no steps
			// shows 100.
			menu.paintProgress(g, loadSteps > 0 ? loadStep * 100 / loadSteps : 100);
			return;
		}

		if (definition[1] == CUSTOM)
		{
			menu.paintScreen(screen, g);
		}
		else
		{
			// List and popup screens draw on a vertical gradient in 4-pixel bands.
			Painter.fillGradient(g, 0, 0, w, h, 0xf0f0ff, 0x8090d0, 4);
			menu.paintPopup(screen, g, panel);
		}

		// The hooks may leave a smaller clip, so it is widened again before the bar and soft key
		// labels are drawn.
		g.setClip(0, 0, w, h);

		if (barText != null)
		{
			g.setColor(0x203060);
			g.fillRect(0, 0, w, barHeight);
			DCThrill.font.drawString(g, barText, w >> 1, (barHeight - DCThrill.font.getHeight()) >> 1, Graphics.TOP | Graphics.HCENTER);
		}

		for (int slot = 0; slot < 2; slot++)
		{
			if (softTexts[slot] >= 0)
			{
				DCThrill.font.drawString(g, getString(softTexts[slot]), slot == 0 ? 2 : w - 2, h - 2, Graphics.BOTTOM
						| (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
			}
		}
	}

	public static int getWidth()
	{
		return view.getWidth();
	}

	public static int getHeight()
	{
		return view.getHeight();
	}

	/** Height of the soft key bar at the bottom. */
	public static int bannerHeight()
	{
		// The label font's height plus 2 pixels above and 2 below.
		return DCThrill.font.getHeight() + 4;
	}

	public static void setSoftKey(int text, int code)
	{
		// Code 1 fills the left slot; any other code fills the right.
		softTexts[code == 1 ? 0 : 1] = text;
	}

	public static void clearSoftKeys()
	{
		softTexts[0] = -1;
		softTexts[1] = -1;
	}

	/** A soft key's code: 0 for the positive one (1), 1 for the other. */
	public static int keyType(int code)
	{
		return code == 1 ? 0 : 1;
	}

	/** Digits stay themselves; up, left, fire, right and down become 2, 4, 5, 6 and 8. */
	public static int mapKey(int key)
	{
		// 50, 52, 53, 54 and 56 are the character codes of '2', '4', '5', '6' and '8', so a digit
		// key and the matching game action give the same code.
		if (key >= '0' && key <= '9')
		{
			return key;
		}

		int action = 0;

		try
		{
			// A key code with no game action throws here and maps to 0.
			action = view.getGameAction(key);
		}
		catch (IllegalArgumentException e)
		{
		}

		switch (action)
		{
			case Canvas.UP:
				return 50;
			case Canvas.LEFT:
				return 52;
			case Canvas.FIRE:
				return 53;
			case Canvas.RIGHT:
				return 54;
			case Canvas.DOWN:
				return 56;
			default:
				return 0;
		}
	}

	public static String getString(int id)
	{
		// The first lookup reads the current language's file.
		if (strings.isEmpty())
		{
			openLink(LANGUAGES[language][1]);
		}

		// An id missing from the file gives null.
		return (String) strings.get(new Integer(id));
	}

	/** Puts args[i] in place of each "{i}". */
	public static String format(String text, String[] args)
	{
		for (int i = 0; i < args.length; i++)
		{
			String key = "{" + i + "}";
			int at;

			// Every occurrence is replaced: "{0} of {1}" with { "3", "4" } gives "3 of 4".
			while ((at = text.indexOf(key)) != -1)
			{
				text = text.substring(0, at) + args[i] + text.substring(at + key.length());
			}
		}

		return text;
	}

	public static String getSeparator(int n)
	{
		return SEPARATORS[n];
	}

	/** The languages: { name, code }. */
	public static String[][] getLinks()
	{
		return LANGUAGES;
	}

	public static int getLevel()
	{
		// The phone's locale is consulted only when the JAD attribute Option-7 is present and no
		// strings are loaded yet.
		if (getOption(7) != null && strings.isEmpty())
		{
			String locale = System.getProperty("microedition.locale");

			for (int i = 0; locale != null && i < LANGUAGES.length; i++)
			{
				// A locale such as "de-DE" starts with "de" and picks index 1; when several codes
				// match, the last one wins.
				if (locale.startsWith(LANGUAGES[i][1]))
				{
					language = i;
				}
			}
		}

		return language;
	}

	/** Shows the strings of the language with this code; the panel shown is built again in it. */
	public static void openLink(String code)
	{
		Hashtable table = new Hashtable();

		try
		{
			InputStreamReader in = new InputStreamReader(Screen.class.getResourceAsStream("/" + code + ".txt"), "UTF-8");
			StringBuffer text = new StringBuffer();

			for (int c; (c = in.read()) != -1;)
			{
				text.append((char) c);
			}

			in.close();
			String[] lines = Track.split(text.toString(), '\n');

			for (int i = 0; i < lines.length; i++)
			{
				int at = lines[i].indexOf('=');
				// Each line is "id=text", with both sides trimmed. A line without '=' or with a
				// non-numeric id throws, and the whole file is rejected.
				table.put(Integer.valueOf(lines[i].substring(0, at).trim()), lines[i].substring(at + 1).trim());
			}
		}
		catch (Exception e)
		{
			return;
		}

		// The new table replaces the old one only after the whole file has parsed; on any failure
		// the language and strings stay as they were.
		strings = table;

		for (int i = 0; i < LANGUAGES.length; i++)
		{
			if (LANGUAGES[i][1].equals(code))
			{
				language = i;
			}
		}

		// The panel shown is rebuilt in the new language and keeps the row it had focused.
		if (panel != null)
		{
			int focus = panel.focus;
			build(screen, definition, panel);
			panel.select(focus);
		}
	}

	/** A JAD attribute "Option-n". */
	public static String getOption(int n)
	{
		// Null when the attribute is absent.
		return midlet.getAppProperty("Option-" + n);
	}

	public static Image getImage(int id)
	{
		Image image = (Image) images.get(new Integer(id));

		// Images are cached by id until releaseResources.
		if (image == null)
		{
			try
			{
				image = Image.createImage("/" + id + ".png");
				images.put(new Integer(id), image);
			}
			catch (Exception e)
			{
				// A failed load is not cached, so the next call tries again.
				return null;
			}
		}

		return image;
	}

	public static byte[] readBytes(int id)
	{
		try
		{
			InputStream in = Screen.class.getResourceAsStream("/" + id);
			byte[] data = new byte[in.available()];
			new DataInputStream(in).readFully(data);
			in.close();
			return data;
		}
		catch (Exception e)
		{
			// Any failure returns a one-element array rather than null.
			return new byte[1];
		}
	}

	public static byte[] loadBytes(String name)
	{
		try
		{
			// A store that does not exist yet throws here, so a first run reads null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			byte[] data = store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static void saveBytes(String name, byte[] data, int record)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(name, true);

			// The first save adds the record to the store it just created; later saves overwrite
			// it in place.
			if (store.getNumRecords() < record)
			{
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(record, data, 0, data.length);
			}

			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/** Plays sound id (a WAV resource) loops times, -1 for ever, at the volume set. */
	public static void setAction(int sound, int loops)
	{
		// Any sound playing stops first, even when the new one will not play.
		resetKeys();

		if (volume == 0)
		{
			return;
		}

		try
		{
			player = Manager.createPlayer(Screen.class.getResourceAsStream("/" + sound + ".wav"), "audio/x-wav");
			player.realize();
			// -1 loops the sound until it is stopped.
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");

			if (control != null)
			{
				// VolumeControl runs 0 to 100, so volume 3 plays at 60 and volume 5 at 100.
				control.setLevel(volume * 20);
			}

			player.start();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

	/** Stops the sound playing. */
	public static void resetKeys()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}

			// Cleared even when close fails, so the next sound starts from scratch.
			player = null;
		}
	}

	/** Volume 0 (off) to 5. */
	public static void setVolume(int level)
	{
		volume = level;

		// Other levels take effect only when the next sound starts.
		if (level == 0)
		{
			resetKeys();
		}
	}

	public static int getVolume()
	{
		return volume;
	}

	/** The title bar of the links pages: its height and text. */
	public static void showScreen(int height, int text, Image image, int flags)
	{
		barHeight = height;
		// paint draws this bar while barText is set.
		barText = getString(text);
	}

	public static void drawAnchored(Graphics g, Image image, int x, int y, int anchor)
	{
		// A null image draws nothing.
		if (image != null)
		{
			g.drawImage(image, x, y, anchor);
		}
	}

	/** Drops the cached images and the title bar. */
	public static void releaseResources()
	{
		// The images are loaded again on their next getImage, and the title bar is hidden until
		// showScreen runs again.
		images.clear();
		barText = null;
	}

	public static AdPanel getAdPanel()
	{
		// Made on first use and shared after that.
		if (adPanel == null)
		{
			adPanel = new AdPanel();
		}

		return adPanel;
	}
}
