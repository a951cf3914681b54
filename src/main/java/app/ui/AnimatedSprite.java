/*
 * Decodes a packed binary sprite format into cells (width and height pairs), frames (lists of cell
 * placements with x and y offsets) and timelines (triples of frame, duration and mirror flag),
 * then draws them on a MIDP Graphics. Palette mode expands run-length cell data into ARGB pixels
 * kept in an int cache and drawn with drawRGB, while the two-argument constructor instead builds
 * one PNG Image per cell. Drawing flows from drawTimedFrame through frameIndexAt, which picks the
 * timeline entry for a time, to drawSequence, drawIfVisible and then drawCached or drawImageFrame.
 * Sprites built with the class cache flag share one static pixel buffer, and when it fills, every
 * live sprite's cache index is cleared through the weak reference list.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	/**
	 * CRC-32 lookup table, built on the first call to crc32 and reused after that.
	 */
	private static int crcTable[];
	/**
	 * Weak references to every sprite that draws into sharedCache, so a reset can invalidate all
	 * of their cache slots.
	 */
	public static Vector activeInstances;
	/**
	 * Next free int in sharedCache; each sharing sprite copies it into cacheTop before decoding
	 * and writes it back after.
	 */
	public static int sharedCacheTop;
	private static final int MAX_SPRITE_SIZE = 16000;

	/**
	 * When true, cell sizes and frame values take two big-endian bytes, so value index i sits at
	 * byte 2*i.
	 */
	public boolean wideValues;
	public boolean imageMode;
	/**
	 * Set by frameIndexAt when a non-looping timeline has run to or past its end.
	 */
	public boolean finished;
	public int frameIndex;
	/**
	 * Byte start of each timeline in timelineData, plus one end entry, so timeline t spans
	 * [timelineOffsets[t], timelineOffsets[t+1]).
	 */
	public short timelineOffsets[];
	/**
	 * Three bytes per entry: frame index, duration in 10 ms units, and a value XORed with the draw
	 * mode.
	 */
	public byte timelineData[];
	public int[] timelineDuration;
	public short timelineCount;
	public Image[] images;
	public byte[] cellData;
	/**
	 * Value index where each frame's ops begin in frameOps, plus an end entry; each op is three
	 * values.
	 */
	public short[] frameStarts;
	public byte[] frameOps;
	public byte currentPalette = 0;
	public int cellCount;
	public byte paletteCount;
	public int colorCount;
	public int paletteBits;
	public int scale;
	public int paletteColors[];
	public byte[] rawPalettes = null;
	public byte[] runData;
	public int[] runOffsets;
	/**
	 * Start of each decoded cell in cache, or -1 when it has not been decoded for that palette and
	 * mirroring.
	 */
	public int[] cacheIndex;
	public int[] drawBuffer;
	public int[] cache = null;
	public static int[] sharedCache = null;
	public boolean cacheMode = false;
	public int cacheSize;
	/**
	 * Next free int in cache; decoded cells are appended here until the cache is full.
	 */
	public int cacheTop;
	public int[] rowBuffer;
	public int[] scratch;
	public byte runShift;
	public int runMask;

	public AnimatedSprite(byte[] data, int cacheCapacity, boolean useClassCache) {
		this(data, 0, null, false, cacheCapacity, false, useClassCache);
	}

	private AnimatedSprite(byte[] data, int offset, int[] indices, boolean saveRaw, int cacheCapacity, boolean unused, boolean useClassCache) {
		this.cacheMode = useClassCache;

		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(data, offset, data.length - offset);
			DataInputStream dataStream = new DataInputStream(byteStream);

			int idx = 0;
			this.imageMode = false;
			int maxCellSize = 0;
			// The version byte decides whether the wide flag follows; otherwise wideValues keeps
			// its default false.
			if (dataStream.readByte() == 1) this.wideValues = (dataStream.readByte() == 1);
			this.cellCount = dataStream.readShort();

			this.cellData = new byte[this.wideValues ? this.cellCount << 2 : this.cellCount << 1];
			for (int i = 0; i < this.cellCount; ++i) {
				int j = i << 1;
				this.readCell(dataStream, cellData, j);
				this.readCell(dataStream, cellData, j + 1);
				// The largest cell area is kept so a private cache can always hold any single cell
				// after a reset.
				int cellSize = this.readUnsigned(cellData, j) * this.readUnsigned(cellData, j + 1);
				if (cellSize > maxCellSize) {
					maxCellSize = cellSize;
				}
			}
			// number of palettes stored in the data, before selection through indices
			byte storedPalettes = dataStream.readByte();
			this.colorCount = 0xFF & dataStream.readByte();
			int bits = this.paletteBits = 0xFF & dataStream.readByte();
			// Each palette entry is stored scale = 2^paletteBits times in paletteColors. A run can be
			// at most (0xFF >>> runShift) + 1 = 2^paletteBits pixels long, so one arraycopy from
			// an entry's start never reads into the next colour. For example, paletteBits 4 gives
			// scale 16.
			this.scale = (this.paletteBits == 0 ? 1 : (2 << this.paletteBits - 1));

			if (indices == null) {
				indices = new int[storedPalettes];
				for (int i = 0; i < storedPalettes; ++i) {
					indices[i] = i;
				}
			}
			this.paletteCount = (byte) indices.length;
			// paletteColors holds, for each selected palette, colorCount colours each repeated scale
			// times.
			this.paletteColors = new int[this.paletteCount * this.colorCount * this.scale];

			// Each stored colour takes two bytes; see unpackColor.
			byte[] paletteBytes = new byte[storedPalettes * this.colorCount * 2];
			dataStream.read(paletteBytes);
			int off2;
			if (indices != null) {
				for (int i = 0; i < indices.length; ++i) {
					int color = 0;
					int colorIdx = 0;
					// indices selects which stored palettes are kept and in what order. Each
					// stored palette is colorCount 2-byte colours.
					off2 = indices[i] * this.colorCount * 2;
					idx = off2;
					while (colorIdx < this.colorCount) {
						color = unpackColor(paletteBytes, idx);
						for (int sc = 0; sc < this.scale; ++sc) {
							this.paletteColors[this.scale * this.colorCount * i + this.scale * colorIdx + sc] = color;
						}

						++colorIdx;
						idx += 2;
					}
				}
			}
			if (saveRaw) {
				// Keeps the whole stored palette block, including palettes that indices did not
				// select.
				this.rawPalettes = new byte[storedPalettes * (this.colorCount << 1)];
				System.arraycopy(paletteBytes, 0, this.rawPalettes, 0, storedPalettes * (this.colorCount << 1));
			}
			// Doubled so that mirrored copies of each cell get their own slots after the plain
			// ones.
			this.cacheIndex = new int[this.cellCount * this.paletteCount << 1];
			this.invalidateCache();

			int arrayLen = dataStream.readInt();
			this.runOffsets = new int[this.cellCount + 1];
			for (idx = 0; idx < this.cellCount; idx++)
				this.runOffsets[idx] = dataStream.readInt();
			// The end entry lets the last cell's runs be bounded the same way as the others: cell
			// c spans [runOffsets[c], runOffsets[c+1]).
			this.runOffsets[this.cellCount] = arrayLen;

			this.runData = new byte[arrayLen];
			for (int i = 0; i < arrayLen; ++i) {
				this.runData[i] = dataStream.readByte();
			}

			// The run length takes the top paletteBits bits and the colour index the low 8 -
			// paletteBits bits; for paletteBits 3 that is runShift 5 and runMask 0x1F, so runs of
			// up to 8 pixels and 32 colour indices.
			this.runShift = (byte) (8 - bits);
			this.runMask = 0xFF >>> bits;

			idx = dataStream.readShort();
			this.frameStarts = new short[idx + 1];
			this.frameStarts[0] = 0;
			for (off2 = 0; off2 < idx; off2++) {
				// Stored values are cumulative op counts; times 3 turns them into value indices.
				this.frameStarts[off2 + 1] = ((short) (dataStream.readShort() * 3));
			}
			int len;
			if (this.wideValues) {
				// In wide mode each value takes two bytes, so the byte length is double the value
				// count.
				len = this.frameStarts[off2] << 1;
				this.frameOps = new byte[len];

				int q = 0;
				// Six bytes make one wide op; readCell doubles the value index q*3 into a byte
				// index.
				while (q < this.frameOps.length / 6) {
					int off3 = q * 3;
					this.readCell(dataStream, frameOps, off3);
					this.readCell(dataStream, frameOps, off3 + 1);
					this.readCell(dataStream, frameOps, off3 + 2);
					q++;
				}
			} else {
				len = this.frameStarts[off2];
				this.frameOps = new byte[len];
				int q = 0;
				while (q < this.frameOps.length / 3) {
					int off3 = q * 3;
					this.readCell(dataStream, frameOps, off3);
					this.readCell(dataStream, frameOps, off3 + 1);
					this.readCell(dataStream, frameOps, off3 + 2);
					q++;
				}
			}
			this.timelineCount = dataStream.readShort();
			this.timelineOffsets = new short[this.timelineCount + 1];
			this.timelineOffsets[0] = 0;

			for (idx = 0; idx < this.timelineCount; idx++)
				this.timelineOffsets[idx + 1] = (short) (dataStream.readShort() * 3);
			// After the loop idx equals timelineCount, so this is the total byte length of all
			// timelines.
			this.timelineData = new byte[this.timelineOffsets[idx]];
			dataStream.read(this.timelineData);

			this.timelineDuration = new int[this.timelineOffsets.length - 1];
			for (int i = 0; i < this.timelineDuration.length; ++i) {
				this.timelineDuration[i] = 0;
				idx = (this.timelineOffsets[i + 1] - this.timelineOffsets[i]) / 3;
				for (int k = 0; k < idx; ++k) {
					// The duration byte is read unsigned, giving 0 to 255 units of 10 ms per
					// entry.
					this.timelineDuration[i] = this.timelineDuration[i] + (0xFF & this.timelineData[this.timelineOffsets[i] + (k * 3) + 1]);
				}
			}
			if (useClassCache) {
				// Shared caches always get the fixed size, whatever cacheCapacity was passed.
				this.cacheSize = MAX_SPRITE_SIZE;
			} else {
				this.cacheSize = (maxCellSize > cacheCapacity ? maxCellSize : cacheCapacity);
			}
			if (useClassCache) {
				// Only the first sharing sprite allocates the buffer; later sprites reuse it at
				// that size.
				if (sharedCache == null) {
					sharedCache = new int[this.cacheSize];
					sharedCacheTop = 0;
				}
				this.cache = sharedCache;
			} else {
				this.cache = new int[this.cacheSize];
			}

			if (useClassCache) {
				if (activeInstances == null) activeInstances = new Vector();
				// Held weakly, so a sprite that is let go can still be collected.
				activeInstances.addElement(new WeakReference(this));
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void resetCache() {
		// In shared mode every sharing sprite's slots point into the buffer about to be
		// overwritten, so all of them are invalidated, not only this one.
		if (this.cacheMode) {
			resetAllCaches();
			sharedCacheTop = 0;
		} else {
			this.invalidateCache();
			this.cacheTop = 0;
		}
	}

	private void invalidateCache() {
		for (int j = 0, len = this.cacheIndex.length; j < len; ++j)
			this.cacheIndex[j] = -1;
	}

	private static void resetAllCaches() {
		// Sprites that were collected are dropped from the list on the way.
		for (int i = activeInstances.size() - 1; i >= 0; --i) {
			AnimatedSprite spr = (AnimatedSprite) ((WeakReference) activeInstances.elementAt(i)).get();
			if (spr == null) activeInstances.removeElementAt(i);
			else spr.invalidateCache();
		}
	}

	public final void setPalette(int palette) {
		// A palette number at or above paletteCount is ignored and the current palette stays.
		if (palette < this.paletteCount)
			this.currentPalette = (byte) palette;

	}

	/**
	 * Mirrors each row of the cell in place at cacheIndex[i], using rowBuffer as a copy of the
	 * row, which grows on demand and is reused.
	 */
	private void flipRows(int i, int rowW, int rowH) {
		if (rowBuffer == null || rowBuffer.length < rowW) {
			rowBuffer = new int[rowW];
		}
		int base = this.cacheIndex[i];

		for (int y = 0; y < rowH; ++y) {
			System.arraycopy(this.cache, base + y * rowW, rowBuffer, 0, rowW);
			int rowStart = base + y * rowW;
			for (int x = 0; x < rowW; ++x) {
				this.cache[rowStart + x] = rowBuffer[rowW - 1 - x];
			}
		}
	}

	private void drawCached(Graphics g, int cell, int x, int y, byte mode) {
		int plainCell;
		int localX;
		int localY;

		// Other sprites may have advanced the shared buffer, so decoding starts from its current
		// top.
		if (this.cacheMode) this.cacheTop = sharedCacheTop;

		localX = 0;
		localY = 0;
		boolean flipped = false;
		int w = this.cellWidth(cell);
		int h = this.cellHeight(cell);
		plainCell = cell;
		// Mode 1 selects the mirrored slot; plainCell still gives the run data and size, which
		// mirroring shares.
		if (mode == 1) {
			cell += (this.cellCount * this.paletteCount);
			flipped = true;
		}
		int srcOffset;
		// cacheIndex has cellCount * paletteCount slots for plain cells, followed by the same number
		// for mirrored cells. A slot value of -1 means the cell for this palette has not been
		// decoded yet.
		if ((srcOffset = this.cacheIndex[this.cellCount * this.currentPalette + cell]) == -1) {
			int start = this.cacheTop;
			int required = start + w * h;
			// If the cell does not fit, the whole cache is dropped and decoding restarts at 0;
			// with cacheSize 1000, cacheTop 900 and a 20x10 cell, 1100 exceeds 1000 and triggers
			// the reset.
			if (this.cacheSize - required < 0) {
				this.resetCache();
				start = 0;
			}
			this.cacheIndex[this.cellCount * this.currentPalette + cell] = srcOffset = start;
			int dst = start;
			int i = this.runOffsets[plainCell];
			while (i < this.runOffsets[plainCell + 1]) {
				int colorIdx = this.runMask & this.runData[i];
				// Each run byte packs two fields: the low paletteBits bits are the colour index
				// and the high bits hold the run length minus one. With paletteBits 4 (runShift 4,
				// runMask 0x0F), byte 0x35 gives index 5 and a run of 4 pixels.
				int runLen = ((0xFF & this.runData[i]) >>> this.runShift) + 1;
				// One copy fills the run, since every palette entry is repeated scale times and a
				// run is never longer than scale.
				System.arraycopy(this.paletteColors, this.currentPalette * this.scale * this.colorCount + colorIdx * this.scale, this.cache, dst, runLen);
				dst += runLen;
				i++;
			}
			// Mirroring happens once at decode time, so later draws of the mirrored slot copy no
			// pixels.
			if (flipped) this.flipRows(this.cellCount * this.currentPalette + cell, w, h);
			this.cacheTop = dst;
			if (this.cacheMode) {
				sharedCacheTop = this.cacheTop;
			}
		}
		this.drawBuffer = this.cache;
		// A negative position hides the leading columns or rows: x -5 on a 20-wide cell gives
		// localX 5, a 15-wide visible part, drawn at x 0.
		if (x < 0 || y < 0) {
			if (x < 0) {
				localX = -x;
				x = 0;
			}
			if (y < 0) {
				localY = -y;
				y = 0;
			}
		}
		if (localX != 0 || localY != 0) {
			// copy the visible part of the cell into the scratch buffer
			int src = this.cacheIndex[this.cellCount * this.currentPalette + cell] + localY * w + localX;
			int clipW = w - localX;
			int clipH = h - localY;
			if (clipW <= 0 || clipH <= 0) return;
			int size = clipW * clipH;
			if (this.scratch == null || this.scratch.length < size) this.scratch = new int[size];

			int dstIdx = 0;
			// Copies clipH rows of clipW pixels, stepping the source by the full cell width w.
			while (dstIdx < size) {
				System.arraycopy(this.cache, src, this.scratch, dstIdx, clipW);
				src += w;
				dstIdx += clipW;
			}

			this.drawBuffer = this.scratch;
			w = clipW;
			h = clipH;
			// The scratch buffer begins at the first visible pixel, so drawing starts at offset 0.
			srcOffset = 0;
		} else {
			this.drawBuffer = this.cache;
		}
		int clipOffX = 0;
		int clipOffY = 0;
		int translated = ((x >= 0) && (y >= 0)) ? 0 : 1;
		if (translated != 0) {
			clipOffX = x;
			clipOffY = y;
			y = 0;
			x = 0;
			g.translate(clipOffX, clipOffY);
		}
		// Draws with scan length w and alpha processing on, so transparent palette entries stay
		// transparent.
		g.drawRGB(this.drawBuffer, srcOffset, w, x, y, w, h, true);
		if (translated != 0) {
			g.translate(-clipOffX, -clipOffY);
		}
	}

	/**
	 * Image-mode constructor. Cells become PNG images, and paletteCount is fixed at 1 because
	 * palettes are not used.
	 */
	public AnimatedSprite(byte[] data, int offset) {
		this.imageMode = true;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, data.length - offset);
			DataInputStream dis = new DataInputStream(bais);
			int version = dis.readByte();
			if (version == 1) {
				this.wideValues = (dis.readByte() == 1);
			}
			this.cellCount = dis.readShort();

			this.cellData = new byte[this.wideValues ? this.cellCount << 2 : this.cellCount << 1];
			int i = 0;
			while (i < this.cellCount) {
				int index = i << 1;
				this.readCell(dis, this.cellData, index);
				this.readCell(dis, this.cellData, index + 1);
				i++;
			}
			// First half holds plain images, second half mirrored images for the cells that have
			// one.
			this.images = new Image[this.cellCount << 1];

			byte[] header = new byte[dis.readInt()];
			dis.read(header);

			byte[] footer = new byte[dis.readInt()];
			dis.read(footer);

			byte[] data1 = new byte[dis.readInt()];
			dis.read(data1);

			// The final read length gives room for the largest per-cell block; header and footer
			// are copied once and each readImage writes its cell data after them.
			byte[] combinedData = new byte[data1.length + header.length + footer.length + dis.readInt()];

			System.arraycopy(header, 0, combinedData, 0, header.length);
			System.arraycopy(footer, 0, combinedData, header.length, footer.length);
			int j = 0;
			while (j < this.cellCount) {
				int cellIndex = j << 1;
				this.images[j] = readImage(dis, combinedData, header, footer, data1, this.readUnsigned(this.cellData, cellIndex), this.readUnsigned(this.cellData, cellIndex + 1));
				j++;
			}
			// Only listed cells get a mirrored image; the rest stay null and drawImageFrame falls
			// back to the plain image.
			int numSpecialImages = 0xFF & dis.readByte();
			int k = 0;
			while (k < numSpecialImages) {
				int idx = 0xFF & dis.readByte();
				this.images[idx + this.cellCount] = readImage(dis, combinedData, header, footer, data1, this.cellWidth(idx), this.cellHeight(idx));
				k++;
			}
			k = dis.readShort();
			this.frameStarts = new short[k + 1];
			this.frameStarts[0] = 0;
			int n = 0;
			while (n < k) {
				this.frameStarts[n + 1] = (short) (dis.readShort() * 3);
				n++;
			}
			// Raw bytes are copied as they are, already in the layout readValue and readUnsigned
			// read.
			this.frameOps = new byte[this.wideValues ? (this.frameStarts[n] << 1) : this.frameStarts[n]];
			dis.read(this.frameOps);

			this.timelineCount = dis.readShort();
			this.timelineOffsets = new short[this.timelineCount + 1];
			this.timelineOffsets[0] = 0;

			int idx;
			for (idx = 0; idx < this.timelineCount; ++idx) {
				this.timelineOffsets[idx + 1] = (short) (dis.readShort() * 3);
			}
			this.timelineData = new byte[this.timelineOffsets[idx]];

			dis.read(this.timelineData);

			this.timelineDuration = new int[this.timelineOffsets.length - 1];
			for (int p = 0; p < this.timelineDuration.length; p++) {
				this.timelineDuration[p] = 0;
				int m = (this.timelineOffsets[p + 1] - this.timelineOffsets[p]) / 3;

				for (int q = 0; q < m; q++) {
					int frameIdx = this.timelineOffsets[p] + q * 3;
					this.timelineDuration[p] = this.timelineDuration[p] + (0xFF & this.timelineData[frameIdx + 1]);
				}
			}
			// A single palette keeps the currentPalette-based indexing valid in shared code.
			this.paletteCount = 1;
			this.currentPalette = 0;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Builds a PNG from the shared parts and patches its header size and checksum.
	private static Image readImage(DataInputStream dis, byte[] dest, byte[] prefixData, byte[] suffixData, byte midData[], int width, int height) throws IOException {
		// The per-cell bytes go right after the two shared parts, then midData, overwriting the
		// previous cell's data in the shared buffer.
		int offset = prefixData.length + suffixData.length;
		int len = dis.readInt();
		dis.read(dest, offset, len);

		System.arraycopy(midData, 0, dest, offset + len, midData.length);

		// In a PNG the IHDR width and height are the big-endian ints at bytes 16 and 20.
		writeInt(width, dest, 16);
		writeInt(height, dest, 20);
		// The CRC covers the 4-byte chunk type and 13 data bytes of IHDR, that is bytes 12 to 28,
		// and is stored at 29.
		long crc = crc32(dest, 12, 17);
		writeInt((int) crc, dest, 29);

		return Image.createImage(dest, 0, len + offset + midData.length);
	}

	private void drawImageFrame(Graphics g, int frame, int x, int y, byte mode) {
		// Falls back to the plain image when no mirrored image was stored, so that cell is then
		// drawn without mirroring.
		if (mode == 1 && this.images[frame + this.cellCount] != null) frame += this.cellCount;

		g.drawImage(this.images[frame], x, y, Graphics.LEFT | Graphics.TOP);
	}

	private static long crc32(byte[] data, int off, int len) {
		int c;
		// Standard reflected CRC-32 table with polynomial 0xEDB88320.
		if (crcTable == null) {
			crcTable = new int[256];

			for (int n = 0; n < 256; ++n) {
				c = n;

				for (int k = 8; --k >= 0;) {
					if ((c & 1) != 0) {
						c = 0xEDB88320 ^ (c >>> 1);
					} else {
						c >>>= 1;
					}
				}
				crcTable[n] = c;
			}
		}

		c = ~0;
		while (--len >= 0) {
			c = crcTable[(c ^ data[off++]) & 0xFF] ^ (c >>> 8);
		}
		// Final complement, masked to an unsigned 32-bit value in a long.
		return ~c & 0xFFFFFFFFL;
	}

	/**
	 * idx is a value index; in wide mode it is doubled to a byte index and two bytes are copied,
	 * and the return is the number of bytes read, or 0 on failure.
	 */
	private int readCell(DataInputStream dis, byte[] dest, int idx) {
		try {
			if (this.wideValues) {
				idx <<= 1;
				dest[idx] = dis.readByte();
				dest[idx + 1] = dis.readByte();
				return 2;
			} else {
				dest[idx] = dis.readByte();
				return 1;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * Writes value big-endian into dest[i..i+3].
	 */
	private static void writeInt(int value, byte[] dest, int i) {
		dest[i] = (byte) ((value & 0xFF000000) >> 24);
		dest[i + 1] = (byte) ((value & 0x00FF0000) >> 16);
		dest[i + 2] = (byte) ((value & 0x0000FF00) >> 8);
		dest[i + 3] = (byte) ((value & 0x000000FF));
	}

	// Expands a 4-bit-per-channel ARGB colour to 8 bits per channel.
	private static int unpackColor(byte[] data, int offset) {
		// Each nibble times 17 fills a byte; bytes 0xF8 0x4C give A 0xFF, R 0x88, G 0x44, B 0xCC,
		// that is 0xFF8844CC.
		return (0x000000F0 & data[offset]) * 17 << 20 | (0x0000000F & data[offset]) * 17 << 16 | (0x000000F0 & data[offset + 1]) * 17 << 4 | (0x0000000F & data[offset + 1]) * 17;
	}

	private int cellWidth(int frameIdx) {
		return this.readUnsigned(this.cellData, frameIdx << 1);
	}

	private int cellHeight(int frameIdx) {
		return this.readUnsigned(this.cellData, (frameIdx << 1) + 1);
	}

	/**
	 * Width of the bounding box of all cells in the frame: ops at dx -4 width 10 and dx 3 width 5
	 * give left -4, right 10, width 14.
	 */
	public final int getFrameWidth(int frameIdx) {
		int left = Integer.MAX_VALUE;
		int right = Integer.MIN_VALUE;

		for (int i = this.frameStarts[frameIdx]; i < this.frameStarts[frameIdx + 1]; i += 3) {
			int dx = this.readValue(this.frameOps, i + 1);
			int w = this.cellWidth(this.readUnsigned(this.frameOps, i));
			left = Math.min(left, dx);
			right = Math.max(right, dx + w);
		}
		return (right - left);
	}

	public final int getFrameRight(int frameIdx) {
		int right = Integer.MIN_VALUE;

		for (int i = this.frameStarts[frameIdx]; i < this.frameStarts[frameIdx + 1]; i += 3) {
			right = Math.max(right, this.readValue(this.frameOps, i + 1) + this.cellWidth(this.readUnsigned(this.frameOps, i)));
		}
		return right;
	}

	/**
	 * Signed result: narrow values are a signed byte, wide ones combine a signed high byte with an
	 * unsigned low byte, so 0xFF 0xFE gives -2.
	 */
	public final int readValue(byte[] data, int idx) {
		if (this.wideValues) {
			idx <<= 1;
			return data[idx] << 8 | (0xFF & data[idx + 1]);
		} else {
			return data[idx];
		}
	}

	/**
	 * Unsigned result, 0 to 255 narrow or 0 to 65535 wide, used for cell indices and sizes.
	 */
	private int readUnsigned(byte[] data, int idx) {
		if (this.wideValues) {
			return 0xFFFF & (data[idx <<= 1] << 8 | (0xFF & data[idx + 1]));
		} else {
			return 0xFF & data[idx];
		}
	}

	public final int getFrameHeight(int frameIdx) {
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;

		for (int i = this.frameStarts[frameIdx]; i < this.frameStarts[frameIdx + 1]; i += 3) {
			int dy = this.readValue(this.frameOps, i + 2);
			int h = this.cellHeight(this.readUnsigned(this.frameOps, i));
			top = Math.min(top, dy);
			bottom = Math.max(bottom, dy + h);
		}
		return (bottom - top);
	}

	private void drawIfVisible(Graphics g, int frame, int x, int y, byte mode) {
		// Cells lying fully left of x 0 or right of x 128, or fully above y 0 or below y 160, are
		// skipped.
		if (x <= 128 && x + this.cellWidth(frame) >= 0 && y <= 160 && y + this.cellHeight(frame) >= 0) {
			if (this.imageMode) this.drawImageFrame(g, frame, x, y, mode);
			if (!this.imageMode) this.drawCached(g, frame, x, y, mode);
		}
	}

	public final void drawSequence(Graphics g, int frameIdx, int x, int y, byte mode) {
		int i = this.frameStarts[frameIdx];

		while (i < this.frameStarts[frameIdx + 1]) {
			int cellIdx = this.readUnsigned(this.frameOps, i + 0);
			int dx;
			if (mode == 1) {
				// Mirroring reflects each cell about x: with x 50, offset 10 and width 20, the
				// plain cell spans 60 to 80 and the mirrored one spans 20 to 40.
				dx = x - this.readValue(this.frameOps, i + 1) - this.cellWidth(cellIdx);
			} else {
				dx = x + this.readValue(this.frameOps, i + 1);
			}
			int dy = y + this.readValue(this.frameOps, i + 2);
			this.drawIfVisible(g, cellIdx, dx, dy, mode);
			i += 3;
		}
	}

	public final int drawTimedFrame(Graphics g, int sequence, long time, int x, int y, byte mode, boolean loop) {
		int dataIdx = this.frameIndexAt(sequence, time, loop);
		int pal = this.timelineData[dataIdx + 2];
		// The timeline entry's third byte XORed with mode lets an entry flip the mirroring the
		// caller asked for.
		byte flipMode = (byte) (pal ^ mode);
		this.drawSequence(g, this.timelineData[dataIdx] & 0xFF, x, y, flipMode);
		// Returns -1 once a non-looping timeline has ended, otherwise the index of the drawn
		// entry.
		if (this.finished) return -1;
		return this.frameIndex;
	}

	public final void drawTimed(Graphics g, int id, long time, int x, int y, byte mode) {
		drawTimedFrame(g, id, time, x, y, mode, true);
	}

	public final void drawFrameAt(Graphics g, int sequence, int timeMs, int x, int y, boolean loop) {
		drawTimedFrame(g, sequence, timeMs, x, y, (byte) 0, loop);
	}

	public final void drawTimedAt(Graphics g, int sequence, long ms, int x, int y, boolean loop) {
		drawTimedFrame(g, sequence, ms, x, y, (byte) 0, loop);
	}

	private int frameIndexAt(int sequence, long ms, boolean loop) {
		this.finished = false;
		// Timeline durations count in 10 ms units.
		long time = ms / 10L;

		if (loop) {
			time %= this.timelineDuration[sequence];
		} else if (time >= this.timelineDuration[sequence]) {
			this.finished = true;
			// Clamping to the total makes the walk below stop on the last entry.
			time = this.timelineDuration[sequence];
		}
		int elapsed = 0;
		int frameNum = 0;
		// Entries are counted only while the running total stays below time, so a boundary belongs
		// to the earlier entry: durations 5,5,5 and 120 ms (12 units) give entry 2, and 100 ms (10
		// units) gives entry 1.
		while (elapsed < time) {
			elapsed += 0xFF & this.timelineData[this.timelineOffsets[sequence] + (frameNum * 3) + 1];
			if (elapsed < time) frameNum++;
		}
		this.frameIndex = frameNum;
		return this.timelineOffsets[sequence] + (frameNum * 3);
	}
}
