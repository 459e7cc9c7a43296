import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: MicroEmulator's device with no display, so that images and fonts work. */
final class Host
{
	private static boolean	started;
	/** The last url handed to the phone's browser. */
	static String			lastUrl;

	static synchronized void start()
	{
		// The emulator is set up once per JVM; later boots reuse it and the font.
		if (started)
		{
			return;
		}

		started = true;
		// The no-display component lets images and fonts work without opening a window.
		EmulatorContext context = new EmulatorContext()
		{
			private final DisplayComponent	display	= new NoUiDisplayComponent();
			private final InputMethod		input	= new J2SEInputMethod();
			private final DeviceDisplay		device	= new J2SEDeviceDisplay(this);
			private final FontManager		fonts	= new J2SEFontManager();

			public DisplayComponent getDisplayComponent()
			{
				return display;
			}

			public InputMethod getDeviceInputMethod()
			{
				return input;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return device;
			}

			public FontManager getDeviceFontManager()
			{
				return fonts;
			}

			public InputStream getResourceAsStream(String name)
			{
				// Resources come from the test class path.
				return Host.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				// The url is recorded for tests to check instead of being opened.
				lastUrl = url;
				return false;
			}
		};
		Common common = new Common(context);
		// "--rms memory" keeps record stores in memory rather than on disk.
		common.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);

		try
		{
			// The JAD's options, as the emulator reads them when it starts the suite from its JAD.
			java.lang.reflect.Field jad = Common.class.getDeclaredField("jad");
			// Common keeps the JAD manifest in a private field.
			jad.setAccessible(true);
			((java.util.jar.Manifest) jad.get(common)).read(new java.io.FileInputStream("src/main/jad/dcthrill.jad"));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}

		// Tables are built before any game code calls sin or cos.
		FixedMath.initTables();
		Screen.view = new Screen.View();

		try
		{
			DCThrill.font = new Icon(javax.microedition.lcdui.Font.getDefaultFont(), 0xffffff, 0);
		}
		catch (java.io.IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The program as DCThrill.startApp joins it, with no frame thread: frames run through frames(). */
	static MenuScreen boot()
	{
		start();
		// Each boot makes a new midlet, menu and pager, but whatever start() set stays shared.
		DCThrill midlet = new DCThrill();
		DCThrill.menuFont = DCThrill.font;
		Painter.defaultFont = DCThrill.font;
		Screen.midlet = midlet;
		Screen.menu = new MenuScreen(midlet);
		Session.pager = new Painter();
		return Screen.menu;
	}

	/** Shows screen id and runs its load. */
	static void show(int id)
	{
		Screen.go(id);
		// 20 frames of 50 ms give the screen one second for its load.
		frames(20);
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			Screen.tick(50);
		}
	}

	/** A key pressed and released. */
	static void press(int key)
	{
		// State 0 presses the key and state 1 releases it.
		Screen.key(key, 0);
		Screen.key(key, 1);
		// Two frames let the key take effect.
		frames(2);
	}

	/** The rows' texts of a panel. */
	static String[] texts(Painter panel)
	{
		try
		{
			// texts is private, so it is read by reflection.
			java.lang.reflect.Field texts = Painter.class.getDeclaredField("texts");
			texts.setAccessible(true);
			return (String[]) texts.get(panel);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
