/*
 * Loads a palette image resource in one pass: width, height and colors per palette, then flag
 * bytes, frameCount palettes of RGB triples, and height rows of pixel indices. Every color becomes
 * opaque ARGB except entry 0, which is set to 0 as transparent. Call load before reading palettes,
 * indices or width; if it fails, it prints the trace, returns false and leaves the fields partly
 * filled.
 */
package com.obvilio.render;

import java.io.InputStream;

import javax.microedition.enhance.MIDPHelper;

public final class PaletteLoader
{
	public String path = "";
	public int[][] palettes;	// 各帧调色板
	public byte[][] indices;	// 像素调色板索引 indices[y][x]
	public int width;	// 图片宽(像素)
	private int height;	// 图片高(像素)
	private int paletteSize;	// 每帧调色板颜色数
	private int frameCount;		// 调色板帧数
	public int offset = 0;
	private boolean hasExtra;	// 是否有扩展字节

	/**
	 * 从资源文件载入调色板图片
	 * @param strPath 资源路径
	 * @return 是否载入成功
	 */
	public final boolean load(String strPath)
	{
		path = strPath;
		boolean loaded = true;

		try
		{
			InputStream in = MIDPHelper.b(path.getClass(), path);

			width = ResourceLoader.readInt(in );
			height = ResourceLoader.readInt(in );
			paletteSize = ResourceLoader.readInt(in );

			// 跳过一个字节
			ResourceLoader.readByte(in);

			// A second byte follows only when this flag byte equals 1.
			hasExtra = ResourceLoader.readByte(in) == 1;
			if (hasExtra)
				ResourceLoader.readByte(in);

			frameCount = ResourceLoader.readByte(in);

			palettes = new int[frameCount][];

			// 每一个帧
			for (int f = 0; f < frameCount; f++)
			{
				palettes[f] = new int[paletteSize];

				// 载入这一帧的颜色表
				for (int p = 0; p < paletteSize; p++)
				{
					// Masking with 0xff keeps each channel in 0..255 even when the byte is
					// negative.
					final int r = ResourceLoader.readByte(in) & 0xff;
					final int g = ResourceLoader.readByte(in) & 0xff;
					final int b = ResourceLoader.readByte(in) & 0xff;

					// 不透明
					palettes[f][p] = 0xff000000 | (r << 16) | (g << 8) | b;
				}

				// 调色板的第一项为透明色
				palettes[f][0] = 0;
			}

			int fileWidth = 0;

			// With 16 colors or fewer, each byte holds two 4-bit indices, so a row of width 5
			// takes (5 + 1) / 2 = 3 bytes.
			if (paletteSize > 16)
			{
				// 图片调色板，宽度以像素为单位
				fileWidth = width;
			} else
			{
				// 不超过 16 色的调色板，宽度以 4bit 为单位
				fileWidth = (width + 1) / 2;
			}

			indices = new byte[height][];

			// 读取每一行
			for (int h = 0; h < height; h++)
			{
				indices[h] = new byte[fileWidth];
				for (int w = 0; w < fileWidth; w++)
					indices[h][w] = ResourceLoader.readByte(in );
			}
			in.close();

		} catch (Exception e)
		{
			e.printStackTrace();
			loaded = false;
		}

		return loaded;
	}

}
