package com.obvilio.render;

import javax.microedition.lcdui.Graphics;
import com.obvilio.engine.SpriteBase;

/**
 * 
 * 转场动画（圆形切换）及数字、文字绘制
 * 
 */
public final class IrisTransition
{
	private IrisTransition()
	{
	}
	
	static
	{
		// 未被使用的正弦表（0°~90°，乘以 1024）
		final int[] sinTable = new int[] {
				0, 17, 35, 53, 71, 89, 107, 124, 
				142, 160, 177, 195, 212, 230, 247, 265, 
				282, 299, 316, 333, 350, 366, 383, 400, 
				416, 432, 448, 464, 480, 496, 511, 527, 
				542, 557, 572, 587, 601, 616, 630, 644, 
				658, 671, 685, 698, 711, 724, 736, 748, 
				760, 772, 784, 795, 806, 817, 828, 838, 
				848, 858, 868, 877, 886, 895, 904, 912, 
				920, 928, 935, 942, 949, 955, 962, 968, 
				973, 979, 984, 989, 993, 997, 1001, 1005,
				1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 
				1023, 1023, 1024 };
	}

	/**
	 * 在屏幕上画出一个带 10 进制数字串精灵，从 x 向左逐位绘制
	 * 
	 * @param g		画布
	 * @param isRightAlign 未使用
	 * @param spriteOfs   精灵偏移量
	 * @return 数字串最左边的横坐标
	 */
	public static int drawNumber(final Graphics g, final SpriteBase sprite, int x, final int y,
			int num, boolean isRightAlign, int spriteOfs)
	{
		if (num < 0)
			num = 0;
		
		// Only five digits are drawn, so 123456 shows as 23456. Negatives draw as 0, and 0 draws a
		// single digit. Digits go right to left, and each one moves x left by getFrameWidth plus one
		// pixel.
		for (int i = 0; i < 5; i++)
		{
			final int digit = num % 10;
			num /= 10;

			x -= sprite.getFrameWidth(spriteOfs + digit) + 1;
			sprite.draw(g, x, y, digit + spriteOfs);
			if (num == 0)
				break;
		}

		return x;
	}

	/**
	 * 计算数字串精灵的宽度
	 */
	public static int measureNumber(final SpriteBase sprite,
			int num, int spriteOfs, int unused)
	{
		int width = 0;

		// Zero is measured as one digit, because the loop would stop at once and give width 0.
		// Like drawNumber, only the last five digits count.
		if (num != 0)
		{
			for (int i = 0; i < 5; i++)
			{
				final int digit = num % 10;
				num /= 10;

				if (num == 0 && digit == 0)
					break;

				width += sprite.getFrameWidth(digit + spriteOfs) + 1;
			}
		} else
		{
			width += sprite.getFrameWidth(spriteOfs) + 1;
		}
		
		return width;
	}

	/**
	 * 画边框
	 * 
	 * @param x
	 *            左上角横坐标
	 * @param y
	 *            左上角纵坐标
	 */
	public static void fillRect(final Graphics g, final int x, final int y,
			final int width, final int height, final int color)
	{
		g.setClip(x, y, width, height);
		g.setColor(color);
		g.fillRect(x, y, width, height);
	}

	/**
	 * 画带阴影框的字串
	 * 
	 * @param shadowColor
	 *            阴影颜色，为 0 时不画阴影
	 * @param color
	 *            字颜色
	 */
	public static void drawOutlinedText(final Graphics g, final String s, final int x,
			final int y, final int shadowColor, final int color, final int anchor)
	{
		if (shadowColor != 0)
		{
			g.setColor(shadowColor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.drawString(s, x - 1, y, anchor);
		}

		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * 绘制多行文本，行之间以 "\r\n" 分隔
	 * 
	 * @param firstLineShift
	 *            跳过的行数
	 * @param shownLines
	 *            一次画几行
	 * @param yInc
	 *            行间距
	 * @param padding
	 *            未使用
	 * @return 是否已画到最后一行
	 */
	public static boolean drawWrappedText(final Graphics g, final String s,
			int firstLineShift, int shownLines, int x, int y, int yInc, final int padding)
	{
		int pos = 0;
		int idx;

		// Skipped lines still count toward the end. If the text runs out while skipping, nothing
		// is drawn and true is returned. A shownLines of 0 or less still draws one line.
		while (true)
		{
			idx = s.indexOf('\r', pos);

			--firstLineShift;
			if (firstLineShift < 0)
			{
				// 跳过前 firstLineShift 行后才开始绘制

				--shownLines;

				if (idx == -1)
					g
							.drawString(s.substring(pos), x, y,
									0);
				else
					g.drawString(s.substring(pos, idx),
							x, y, 0);

				y += yInc;
			}

			// This skips the '\r' and the character after it, so lines must end in "\r\n"; a lone
			// '\r' loses the next character.
			pos = idx + 2;

			if (idx < 0 || shownLines <= 0)
				break;
		}

		return idx < 0;
	}

	/**
	 * 计算平方根地板，使用迭代法
	 * 
	 * @param value
	 * @return 非负整数根地板
	 */
	private static int floorSqrt(int value)
	{
		// This returns the floor square root, by subtracting successive odd numbers:
		// 10 and 9 both give 3, and 0 or a negative gives 0. The loop runs about
		// root-many times.
		int i = 0;
		int counter = 3;
		value--;
		while (value >= 0)
		{
			value -= counter;
			counter += 2;
			i++;
		}
		return i;
	}

	private static int radius;
	private static int centerX;
	private static int centerY;

	/**
	 * 圆形转场初始化
	 * 
	 * @param rad
	 *            初始半径
	 * @param x
	 *            中心横坐标（定点数，低 10 位为小数）
	 * @param y
	 *            中心纵坐标（定点数，低 10 位为小数）
	 */
	public static void start(final int rad, final int x, final int y)
	{
		radius = rad;
		// This drops the 10 fraction bits, so 163840 becomes 160. The centre is also raised 20
		// pixels.
		centerX = x >> 10;
		centerY = (y >> 10) - 20;
	}

	/**
	 * 圆形缩小
	 * 
	 * @param g
	 *            画布
	 * @return 转场是否结束
	 */
	public static boolean shrink(final Graphics g)
	{
		// 转场尚未结束
		boolean finished = false;

		g.setColor(0);
		// The screen is taken as 320x240. The four rectangles are the regions above, below, left
		// and right of the circle's bounding square.
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, centerY
				- radius);
		g.fillRect(0, centerY + radius, 320,
				240 - (centerY + radius));
		g.fillRect(0, 0, centerX - radius,
				240);
		g.fillRect(centerX + radius, 0,
				320 - (centerX + radius),
				240);

		// For row y the circle's half-width is floor sqrt(r^2 - (r-y)^2); r=100 and y=20 give 60.
		// Each span runs from the square's edge to the circle's edge.
		for (int y = 0; y < radius; y++)
		{
			g.drawLine(centerX - radius, centerY - radius + y, centerX
					- floorSqrt(radius * radius - (radius - y) * (radius - y)),
					centerY - radius + y);
			g.drawLine(centerX + radius, centerY - radius + y, centerX
					+ floorSqrt(radius * radius - (radius - y) * (radius - y)),
					centerY - radius + y);
		}

		for (int y = 0; y < radius; y++)
		{
			g.drawLine(centerX - radius, centerY + radius - y, centerX
					- floorSqrt(radius * radius - (radius - y) * (radius - y)),
					centerY + radius - y);
			g.drawLine(centerX + radius, centerY + radius - y, centerX
					+ floorSqrt(radius * radius - (radius - y) * (radius - y)),
					centerY + radius - y);
		}

		// From radius 100 the calls leave 80, 60, 40, 20, 0, then -20. The sixth call returns true
		// after drawing with radius 0.
		radius -= 20;
		if (radius < 0)
			finished = true;

		return finished;
	}

	/**
	 * 圆形扩展
	 * 
	 * @param g
	 *            画布
	 * @return 转场是否结束
	 */
	public static boolean expand(final Graphics g)
	{
		// 转场尚未结束
		boolean finished = false;

		g.setColor(0);
		g.setClip(0, 0, 320, 240);
		g.fillRect(0, 0, 320, centerY
				- radius);
		g.fillRect(0, centerY + radius, 320,
				240 - (centerY + radius));
		g.fillRect(0, 0, centerX - radius,
				240);
		g.fillRect(centerX + radius, 0,
				320 - (centerX + radius),
				240);

		for (int y = 0; y < radius; y++)
		{
			if (centerX - radius >= 0 || centerY - radius >= 0)
			{
				g.drawLine(centerX - radius, centerY - radius + y, centerX
						- floorSqrt(radius * radius - (radius - y) * (radius - y)),
						centerY - radius + y);
			}

			if (centerX + radius >= 0 || centerY - radius >= 0)
			{
				g.drawLine(centerX + radius, centerY - radius + y, centerX
						+ floorSqrt(radius * radius - (radius - y) * (radius - y)),
						centerY - radius + y);
			}
		}

		for (int y = 0; y < radius; y++)
		{
			if (centerX - radius >= 0 || centerY + radius >= 0)
			{
				g.drawLine(centerX - radius, centerY + radius - y, centerX
						- floorSqrt(radius * radius - (radius - y) * (radius - y)),
						centerY + radius - y);
			}

			if (centerX + radius <= 320 || centerY + radius >= 0)
			{
				g.drawLine(centerX + radius, centerY + radius - y, centerX
						+ floorSqrt(radius * radius - (radius - y) * (radius - y)),
						centerY + radius - y);
			}
		}
		
		// This finishes only when the bounding square passes all four screen edges. A centre of
		// (160,100) needs a radius above 160 after this step.
		radius += 20;

		// 全屏了
		if (radius + centerX > 320
				&& centerX - radius < 0 && centerY + radius > 240
				&& centerY - radius < 0)
			finished = true;
		
		return finished;
	}

}
