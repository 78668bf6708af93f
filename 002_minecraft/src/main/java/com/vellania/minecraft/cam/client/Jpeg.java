/*
 * Turns an ARGB pixel array into JPEG bytes. The pixels are copied into an RGB image, which drops
 * alpha, and shrunk to MAX_WIDTH when wider. The result is then written at fixed quality into
 * memory by the first JPEG writer ImageIO offers.
 */
package com.vellania.minecraft.cam.client;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Encodes a shot as JPEG, scaling it down first when it is wider than
 * MAX_WIDTH.
 */
final class Jpeg {

	private Jpeg() {}

	/** Widest a shot is encoded at; wider shots are scaled down. */
	static final int MAX_WIDTH = 1280;
	private static final float QUALITY = 0.82f;

	static byte[] fromArgb(int w, int h, int[] argb) throws java.io.IOException {
		// Rejects zero or negative sizes and arrays whose length is not w times h before any image
		// is built.
		if (w <= 0 || h <= 0 || argb.length != w * h) {
			throw new java.io.IOException("not a picture");
		}
		BufferedImage opaque = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		opaque.setRGB(0, 0, w, h, argb, 0, w);

		BufferedImage out = opaque;
		if (w > MAX_WIDTH) {
			int tw = MAX_WIDTH;
			// Height keeps the aspect ratio and is at least 1: for 1920 by 1080, th = round(1080 *
			// 1280 / 1920) = 720.
			int th = Math.max(1, Math.round((float) h * tw / (float) w));
			out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(opaque.getScaledInstance(tw, th, java.awt.Image.SCALE_AREA_AVERAGING), 0, 0, null);
			g.dispose();
		}

		java.util.Iterator<ImageWriter> it = ImageIO.getImageWritersByFormatName("jpeg");
		ImageWriter writer = it.next();
		try {
			ImageWriteParam p = writer.getDefaultWriteParam();
			// setCompressionQuality only works in explicit mode, so the mode is set first.
			p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			p.setCompressionQuality(QUALITY);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(131072);
			// The stream is closed before toByteArray so its cached bytes have been flushed into
			// bos.
			try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bos)) {
				writer.setOutput(ios);
				writer.write(null, new IIOImage(out, null, null), p);
			}
			return bos.toByteArray();
		} finally {
			// The writer is disposed whether or not writing succeeded.
			writer.dispose();
		}
	}
}
