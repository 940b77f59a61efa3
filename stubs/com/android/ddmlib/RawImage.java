/*
 * Stand-in for this app's variant of ddmlib's RawImage: the header fields of adbd's
 * framebuffer: service (version 1) and the pixel data that follows them, made into an
 * Android Bitmap as the header describes.
 */
package com.android.ddmlib;

import android.graphics.Bitmap;

public class RawImage {
	public int version;
	public int bpp;
	public int size;
	public int width;
	public int height;
	public int red_offset;
	public int red_length;
	public int blue_offset;
	public int blue_length;
	public int green_offset;
	public int green_length;
	public int alpha_offset;
	public int alpha_length;

	public byte[] data;

	public Bitmap toBitmap() {
		int bytesPerPixel = bpp / 8;
		int[] colors = new int[width * height];
		for (int i = 0; i < colors.length; i++) {
			int value = 0;
			for (int b = 0; b < bytesPerPixel; b++) {
				value |= (data[i * bytesPerPixel + b] & 0xff) << (8 * b);
			}
			int a = alpha_length == 0 ? 0xff : channel(value, alpha_offset, alpha_length);
			colors[i] = (a << 24) | (channel(value, red_offset, red_length) << 16)
					| (channel(value, green_offset, green_length) << 8)
					| channel(value, blue_offset, blue_length);
		}
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	// the channel's bits, scaled to 8 bits
	private static int channel(int value, int offset, int length) {
		int max = (1 << length) - 1;
		return ((value >>> offset) & max) * 0xff / max;
	}
}
