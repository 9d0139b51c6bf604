import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the promotion module (the maker's in-game advert for its other games), which
 * cannot be had. It fetches nothing: open shows a blank screen with its title, and the select or
 * back key closes it. The main menu shows its entry with no pending items and no glow.
 */
final class Effects
{
	private static int width;
	private static int height;
	private static boolean active;
	private static String title;

	static void init(final MIDlet midlet, final Canvas canvas, final int w, final int h)
	{
		width = w;
		height = h;
	}

	static void setActive(final boolean on)
	{
		active = on;
	}

	static boolean isAvailable()
	{
		return width > 0;
	}

	/** Pending items to advertise: none, as nothing is fetched. */
	static int getTaskCount()
	{
		return 0;
	}

	static boolean isEffectsOn()
	{
		return false;
	}

	static void open(final String name, final int page)
	{
		title = name;
	}

	/** Actions 25 (select) and 26 (back) close the screen; the others do nothing. */
	static boolean handleKey(final int action)
	{
		return action == 25 || action == 26;
	}

	static void paint(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (title != null && !active)
		{
			g.setColor(0xFFFFFF);
			g.drawString(title, width >> 1, 4, Graphics.TOP | Graphics.HCENTER);
		}
	}

	static void drawGlow(final Graphics g, final Image icon, final int x, final int y, final int anchor)
	{
		if (icon != null)
		{
			g.drawImage(icon, x, y, anchor);
		}
	}
}
