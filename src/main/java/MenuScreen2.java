/*
 * Keeps a menu's state in static fields shared by every caller. buildMenu resolves each entry's
 * text and icons through Screen and drops entries whose label is null. It then builds one Painter
 * per remaining entry, plus two one-item painters that share title string 116. run only sets
 * loadState to -1 when Storage reports that resourcePath does not exist.
 */
import javax.microedition.lcdui.Image;

public final class MenuScreen2 implements Runnable
{
	static Painter		mainMenu;
	static Painter[]	menuItems;
	static String		resourcePath;
	static int			selectedIndex;
	static int			loadState;
	static int			itemCount;
	public static int	currentScreen;
	static String[]		itemLabels;
	static Painter		backMenu;
	static Painter		commandMenu;
	static Image		leftIcon;
	static Image		rightIcon;
	static int			itemHeight;
	static int[][]		layoutGrid;
	static int			visibleCount;
	static int			animTime;
	static int			lastIndex;
	static int			selectAction	= Painter.SELECT;
	static String		currentLink;

	public final void run()
	{
		if (!Storage.exists(resourcePath))
		{
			loadState = -1;
		}
	}

	public static void buildMenu(int[] iconTextIds, int[] iconIds, int[] sideTextIds, int[] sideIconIds, String[] labels,
			int columnCount, int rowCount)
	{
		int				i;
		int				j;
		Painter			p;
		int				k;
		String[]		sideText;
		String[]		iconText;
		String			tempText;
		Image[]			sideImage;
		Image[]			iconImage;
		String			menuTitle;
		int				additionalWidth	= 0;
		// The four id arrays are read in parallel up to iconTextIds.length and later indexed by
		// label position, so they must reach past the highest index that holds a non-null label.
		iconText = new String[k = iconTextIds.length];
		iconImage = new Image[k];
		sideText = new String[k];
		sideImage = new Image[k];

		for (i = 0; i < k; ++i)
		{
			iconText[i] = Screen.getString(iconTextIds[i]);
			iconImage[i] = Screen.getImage(iconIds[i]);
			sideText[i] = Screen.getString(sideTextIds[i]);
			sideImage[i] = Screen.getImage(sideIconIds[i]);
		}

		itemLabels = labels;
		k = 0;

		// Counts the non-null labels. itemLabels and menuItems are sized to that count, so each
		// entry after a null label moves down one slot.
		for (i = 0; i < labels.length; ++i)
		{
			if (labels[i] != null)
			{
				++k;
			}
		}

		visibleCount = k;
		itemHeight = 34;

		// The two extra icons are loaded only when more than one entry remains; their widths plus
		// 10 pixels are subtracted from the width each entry is placed in.
		if (visibleCount > 1)
		{
			leftIcon = Screen.getImage(65546);
			rightIcon = Screen.getImage(65547);
			additionalWidth += leftIcon.getWidth() + rightIcon.getWidth() + 10;
		}

		itemLabels = new String[visibleCount];
		menuItems = new Painter[visibleCount];
		k = 0;

		for (j = 0; j < labels.length; ++j)
		{
			if (labels[j] != null)
			{
				itemLabels[k] = labels[j];
				int sideImage1 = 0;
				Image img = null;
				Image img2 = null;
				String txt = null;

				if (iconImage[j] != null)
				{
					img = iconImage[j];
				}

				if (iconText[j] != null)
				{
					txt = iconText[j];
				}

				if (sideImage[j] != null)
				{
					img2 = sideImage[j];
					// A side image sets configure's third argument to 1 and moves the side text
					// from column 0 to column 1.
					sideImage1 = 1;
				}

				tempText = null;

				if (sideText[j] != null)
				{
					tempText = sideText[j] + Screen.getSeparator(2);
				}

				p = new Painter();
				p.configure(1, 2, sideImage1);
				p.setTitle(txt, img, 1);

				if (img2 != null)
				{
					p.addItem(0, 1, (String) null, new Image[] { img2 }, 0);
					p.addItem(1, 1, tempText, (Image[]) null, 0);
				} else
				{
					p.addItem(0, 1, tempText, (Image[]) null, 0);
				}

				// The first margin equals itemHeight, both 34.
				p.margins[0] = 34;
				p.margins[1] = 5;
				p.place(Screen.getWidth() - additionalWidth, Screen.getHeight(), false);
				menuItems[k++] = p;
			}
		}

		menuTitle = Screen.getString(116);
		commandMenu = new Painter();
		commandMenu.configure(1, 1, 0);
		commandMenu.setTitle(menuTitle, (Image) null, 1);
		commandMenu.addItem(0, 1, Screen.getString(124), (Image[]) null, 0);
		commandMenu.margins[0] = 1;
		commandMenu.place(Screen.getWidth(), Screen.getHeight(), false);
		backMenu = new Painter();
		backMenu.configure(1, 1, 0);
		backMenu.setTitle(menuTitle, (Image) null, 1);
		backMenu.addItem(0, 1, Screen.getString(125), (Image[]) null, 0);
		backMenu.margins[0] = 1;
		backMenu.place(Screen.getWidth(), Screen.getHeight(), false);
	}
}
