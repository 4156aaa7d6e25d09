/*
 * Paints a linear gradient with one-pixel lines: drawGradient splits two 0xRRGGBB colours into
 * channels and draws one line per row when fillDirection equals verticalKey, or per column when it
 * equals horizontalKey. setSize must be called first, since lines are cut to the size it stores,
 * adjusted for the graphics translation.
 */
import javax.microedition.lcdui.Graphics;

final class GradientPainter
{
	public int horizontalKey = 1;
	public int verticalKey = 0;

	private int totalWidth, totalHeight;

	private GradientPainter(GameCanvas canvas)
	{
	}

	/**
	 * The canvas and the second argument go unused; callers pass null for the second.
	 */
	GradientPainter(GameCanvas canvas, EmptyHolder unused)
	{
		this(canvas);
	}

	/**
	 * Colours blend from startColor at the first row or column toward endColor. With height 100, red
	 * going from 100 to 200 is 150 at row 50.
	 */
	final void drawGradient(Graphics g, int x1, int y1, int width, int height, int startColor, int endColor, int fillDirection)
	{
		int bB = endColor & 0xff;
		int bG = (endColor >> 8) & 0xff;
		int bR = (endColor >> 16) & 0xff;
		int aB = startColor & 0xff;
		int aG = (startColor >> 8) & 0xff;
		int aR = (startColor >> 16) & 0xff;
		if (fillDirection == verticalKey)
		{
			int y2 = y1 + height;
			// With no translation, after setSize(128, 100), a call from y1 0 with height 100 draws
			// rows 0 to 99.
			int min = y1 > -g.getTranslateY() ? y1 : -g.getTranslateY();
			int max = y2 < totalHeight - g.getTranslateY() ? y2 : totalHeight - g.getTranslateY();
			for (int i = min; i < max; i++)
			{
				g.setColor(aR - ((aR - bR) * (i - y1)) / height,
						aG - ((aG - bG) * (i - y1)) / height,
						aB - ((aB - bB) * (i - y1)) / height);

				g.drawLine(x1, i, x1 + width, i);
			}
		}

		if (fillDirection == horizontalKey)
		{
			int x2 = x1 + width;
			int min = x1 > -g.getTranslateX() ? x1 : -g.getTranslateX();
			int max = x2 < totalWidth - g.getTranslateX() ? x2 : totalWidth - g.getTranslateX();
			for (int i = min; i < max; i++)
			{
				g.setColor(aR - ((aR - bR) * (i - x1)) / width,
						aG - ((aG - bG) * (i - x1)) / width,
						aB - ((aB - bB) * (i - x1)) / width);
				g.drawLine(i, y1, i, y1 + height);
			}
		}
	}

	final void setSize(int width, int height)
	{
		totalWidth = width;
		totalHeight = height;
	}
}
