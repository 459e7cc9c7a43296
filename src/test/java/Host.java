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

	static synchronized void start()
	{
		if (started)
		{
			return;
		}

		started = true;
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
				return Host.class.getResourceAsStream(name);
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		new Common(context).initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })), new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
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
}
