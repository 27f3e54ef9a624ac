/*
 * Static helpers for a MIDP game: persisting one string per record store, loading an image only
 * once, drawing outlined text and sprite-sheet frames, and wrapping and coloring text with inline
 * marks. In that markup, '#', '$' and '*' open a highlight, '/' closes it and '&' forces a line
 * break. wrapText splits marked text into lines that keep the tag open across breaks, and
 * drawMarkedText draws such a line with setMarkerColor switching colors.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class Util {
	/**
	 * 親pathを取得する
	 */
	static String getParentPath(String path) {
		String s = "";
		// Scans back for the last slash: "/a/b" stops at pos 2 and gives "/a", while "a" or "/a"
		// gives "". path must be non-empty, or the first substring call throws.
		int pos = path.length() - 1;
		int max = path.length();
		// @RETURN s="" if path="/"
		while (!path.substring(pos, max).equals("/") && --pos >= 0)
			max--;
		if (pos > 0)
			s = path.substring(0, pos);
		return s;
	}
	/**
	 * データをレコードから読む
	 * @param storeName レコードストア名
	 * 1レコード以上あれば最初のレコードを返す
	 */
	static String readRecordString(String storeName) {
		RecordStore store = null;
		try {
			// Creates the store if absent and reads only record ID 1, the slot saveRecordString
			// writes; any failure yields null.
			store = RecordStore.openRecordStore(storeName, true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream inStream = null;
				DataInputStream dataIn = null;
				byte buf[] = store.getRecord(1);
				inStream = new ByteArrayInputStream(buf);
				dataIn = new DataInputStream(inStream);
				String s = dataIn.readUTF();
				inStream.close();
				dataIn.close();
				store.closeRecordStore();
				store = null;
				return s;
			} else {
				store.closeRecordStore();
				store = null;
			}
		} catch (Exception e3) {
		}
		return null;
	}
	/**
	 * データをレコードに書く
	 * @param storeName レコードストア名
	 * @param value データ
	 */
	static void saveRecordString(String storeName, String value) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			int numRecord = store.getNumRecords();
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(outStream);
			dataOut.writeUTF(value);
			byte buf[] = outStream.toByteArray();
			dataOut.close();
			outStream.close();
			outStream = null;
			dataOut = null;
			// The first save adds the record, which gets ID 1 in a fresh store, and later saves
			// overwrite record 1; exceptions are swallowed, so a failed save is silent.
			if (numRecord == 0) {
				store.addRecord(buf, 0, buf.length);
			} else {
				store.setRecord(1, buf, 0, buf.length);
			}
			store.closeRecordStore();
			store = null;
		} catch (Exception e4) {
		}
	}
	public static void drawShadowedText(Graphics graphics, String text,
			int x, int y, int mainColorRed, int mainColorGreen, int mainColorBlue,
			int shadowColorRed, int shadowColorGreen, int shadowColorBlue,
			Font font, int anchor) {
		Font oldFont = graphics.getFont();
		graphics.setFont(font);
		// The shadow is drawn at four diagonal one-pixel offsets before the main text so the main
		// text sits on top; the font is restored but the color stays at the main color.
		graphics.setColor(shadowColorRed, shadowColorGreen, shadowColorBlue);
		graphics.drawString(text, x - 1, y - 1, anchor);
		graphics.drawString(text, x - 1, y + 1, anchor);
		graphics.drawString(text, x + 1, y - 1, anchor);
		graphics.drawString(text, x + 1, y + 1, anchor);
		graphics.setColor(mainColorRed, mainColorGreen, mainColorBlue);
		graphics.drawString(text, x, y, anchor);
		graphics.setFont(oldFont);
	}

	/**
	 *
	 * @param imageContainer Image置き場 Imageがすでにあるならこれを返すだけ
	 * @param name Image名
	 */
	public static Image loadImage(Image imageContainer, String name) {
		// A non-null container is returned as is; otherwise the result is null if loading fails,
		// so callers must keep the returned value to cache it.
		if (imageContainer != null)
			return imageContainer;
		try {
			imageContainer = Image.createImage(name);
		} catch (Exception e) {
		}
		return imageContainer;
	}

	/**
	 * Imageのフレームを描く。
	 * @param gcContext GameCanvas
	 * @param anImage Image
	 * @param moveX 描画先x
	 * @param moveY 描画先y
	 * @param frameWidth frame width
	 * @param frameHeight frame height
	 * @param frameIndex 左上を起点としたフレーム番号
	 */
	public static void drawFrame(GameCanvas gcContext, Graphics graphicsContext,
			Image anImage,
			int moveX, int moveY,
			int frameWidth, int frameHeight, int frameIndex) {
		// Frames are numbered row by row: with a 96-pixel-wide sheet, 32x32 frames and index 4,
		// rowFrameNum is 3, so the sheet shifts 32 left and 32 up and the clip shows that frame.
		// frameWidth must not exceed the sheet width, or the modulo divides by zero.
		int rowFrameNum = anImage.getWidth() / frameWidth;
		graphicsContext.setClip(moveX,moveY, frameWidth, frameHeight);
		graphicsContext.drawImage(anImage, moveX-(frameIndex % rowFrameNum * frameWidth),
				moveY-(frameIndex / rowFrameNum * frameHeight),
				0);
		// The clip becomes the whole canvas, not the clip in force before the call.
		graphicsContext.setClip(0, 0, gcContext.getWidth(), gcContext.getHeight());
	}

	/**
	 * Random
	 * @param range [0,range)
	 * @param rnd nullの場合は-1を返す
	 */
	public static int randomInt(Random rnd, int range) {
		// Clearing the sign bit keeps the remainder non-negative: nextInt -5 becomes 2147483643,
		// and range 10 gives 3; range must be positive.
		return (rnd != null)
				? (rnd.nextInt() & 0x7FFFFFFF) % range
				: -1;
	}

	/**
	 * 2つのフラグを1つの値にまとめる
	 * @param horizontal 横
	 * @param vertical 縦
	 */
	public static byte packBits(int horizontal, int vertical) {
		int dir;//direction値
		// horizontal becomes bit 1 and vertical bit 0, so (1,1) gives 3; any value other than 0 or
		// 1 gives 0.
		if (horizontal == 0 && vertical == 0)
			dir = 0;
		else if (horizontal == 1 && vertical == 0)
			dir = 2;
		else if (horizontal == 0 && vertical == 1)
			dir = 1;
		else if (horizontal == 1 && vertical == 1)
			dir = 3;
		else
			dir = 0;
		return (byte) dir;
	}

	/**
	 * 全て置換
	 * @param replacement 置換後
	 * @param search 置換前
	 * @param text 置換範囲
	 */
	static String replaceAll(String text, String search, String replacement) {
		for (int pos = 0; pos != -1;) {
			// The search continues after the inserted replacement, so a replacement that contains the
			// search text is not matched again.
			pos = text.indexOf(search, pos);
			if (pos != -1) {
				// search must be non-empty; "a-b-c" with "-" and "+" splices each match and gives
				// "a+b+c".
				int end = pos + search.length();
				text = String.valueOf(String.valueOf((new StringBuffer(String.
						valueOf(String.valueOf(text.substring(0, pos)))))
						.append(replacement).append(text.substring(end, text.length()))));
				pos += replacement.length();
			}
		}
		return text;
	}
	public static void drawClippedRegionAt(Graphics gc, int transform,
			Image image,
			int drawPointX, int drawPointY,
			int x, int y, int w, int h,
			int anchor) {
		// Only reorders arguments, passing the source rectangle ahead of transform and the
		// destination point.
		drawClippedRegion(gc, image, x, y, w, h, transform, drawPointX, drawPointY,
				anchor);
	}

	/**
	 * 折り返し
	 */
	static String[] wrapText(String page, int width, GameCanvas canvas, int charWidth) {
		Vector v = new Vector();
		String leftOver;
		String leadTag = null;
		String soFar;
		String sChar;
		int size;
		String lines[];
		String openTag = null;
		// 先頭がタグの場合は行頭にタグを付け直さない
		if (page.length() > 0) {
			leadTag = page.substring(0, 1);
			if (!leadTag.equals("#") && !leadTag.equals("$") && !leadTag.equals("*"))
				leadTag = null;
		}
		do {
			soFar = "";
			leftOver = "";
			size = 0;
			// A line after a break reopens the tag still open: "x#ab" broken after "#a" gives
			// "x#a" and "#b".
			if (openTag != null && leadTag == null)
				soFar = String.valueOf(String.valueOf(openTag)).concat(String.
						valueOf(String.valueOf(soFar)));
			while (page.length() > 0) {
				leftOver = soFar;
				sChar = page.substring(0, 1);
				if (sChar.equals("#"))
					openTag = sChar;
				else if (sChar.equals("$"))
					openTag = sChar;
				else if (sChar.equals("*"))
					openTag = sChar;
				else if (sChar.equals("/"))
					openTag = null;
				else if (sChar.equals("&")) {
					page = page.substring(1, page.length());
					if (!soFar.equals("")) {
						v.addElement(soFar);
						soFar = "";
						leftOver = "";
						size = 0;
					}
					continue;
				}
				soFar = String.valueOf(String.valueOf(soFar)).
						concat(String.valueOf(String.valueOf(page.
								substring(0, 1))));
				// Tag marks are measured like other characters, but the reopened tag at line start
				// is not counted in size.
				if (charWidth == 11)
					size += GameCanvas.smallFont.stringWidth(page.substring(0, 1));
				else
					size += GameCanvas.smallFont.stringWidth(page.substring(0, 1));
				// The overflowing character stays in page and starts the next line; width must
				// exceed any single character's width, or nothing is consumed.
				if (size >= width) {
					soFar = leftOver;
					break;
				}
				page = page.substring(1, page.length());
			}
			if (!soFar.equals(""))
				v.addElement(soFar);
		}
		while (page.length() > 0);
		int len = v.size();
		page = null;
		lines = null;
		// No lines, as for an empty page, gives null rather than an empty array.
		if (len > 0) {
			lines = new String[len];
			v.copyInto(lines);
		}
		return lines;
	}

	public static void drawOutlinedString(Graphics graphics, String text, int x,
			int y, int mainColor, int outlineColor, int align) {
		// Same diagonal outline with packed colors; the font is untouched and the color stays at
		// mainColor.
		graphics.setColor(outlineColor);
		graphics.drawString(text, x - 1, y - 1, align);
		graphics.drawString(text, x - 1, y + 1, align);
		graphics.drawString(text, x + 1, y - 1, align);
		graphics.drawString(text, x + 1, y + 1, align);
		graphics.setColor(mainColor);
		graphics.drawString(text, x, y, align);
	}

	/**
	 * 縁取り文字
	 */
	static void drawShadowText(Graphics g, String theText, int x, int y,
			int textColor,
			int shadowColor) {
		int oldcol = g.getColor();
		g.setColor(shadowColor);
		// The outline goes left, right, up and down with anchor 0, and the caller's color is
		// restored.
		g.drawString(theText, x - 1, y, 0);
		g.drawString(theText, x + 1, y, 0);
		g.drawString(theText, x, y - 1, 0);
		g.drawString(theText, x, y + 1, 0);
		g.setColor(textColor);
		g.drawString(theText, x, y, 0);
		g.setColor(oldcol);
	}

	static void drawMarkedText(GameCanvas canvas, Graphics g,
			String text, int x, int y, int anchor, Font font) {

		// oldColor is read after 0xfff288 is set, so that color is restored after '/' and left on
		// g at the end.
		g.setColor(0xfff288);
		int oldColor = g.getColor();
		if (text.indexOf("#") != -1 || text.indexOf("$") != -1
				|| text.indexOf("*") != -1 || text.indexOf("/") != -1) {
			int max = text.length();
			int pos = x;
			// Each character advances pos by font's width while g draws with its own font, so the
			// two should match; mark characters are neither drawn nor counted.
			for (int i2 = 0; i2 < max; i2++) {
				String substring = text.substring(i2, i2 + 1);
				if (!setMarkerColor(g, substring, oldColor)) {
					g.drawString(substring, pos, y, anchor);
					pos += font.stringWidth(substring);
				}
			}
		} else
			g.drawString(text, x + 1, y + 1, anchor);
		g.setColor(oldColor);
	}

	/**
	 * markには1文字が入る
	 */
	static boolean setMarkerColor(Graphics g, String mark, int normalColor) {
		// True means mark is a color control the caller must not draw.
		if (mark.equals("#")) {
			g.setColor(0xd6ff67);
			return true;
		} else if (mark.equals("$")) {
			g.setColor(0xd6ff67);
			return true;
		} else if (mark.equals("*")) {
			g.setColor(0xd6ff67);
			return true;
		} else if (mark.equals("/")) {
			g.setColor(normalColor);
			return true;
		}
		return false;
	}

	/**-1かどうかを調べる*/
	public static final boolean isNone(int i) {
		return i == -1;
	}
	/**
	 * 範囲を画像内に収めてから描画する
	 */
	public static void drawClippedRegion(Graphics g, Image src,
			int xSrc, int ySrc,
			int width, int height,
			int transform,
			int xDest, int yDest,
			int anchor
	) {
		if (width <= 0 || height <= 0) {
			return;
		}
		// Ensure the region is within the image bounds by trimming as needed
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		// The size is trimmed to the image, then to what lies past the source corner: a
		// 100-pixel-wide image with xSrc 80 and width 40 gives width 20.
		if (width > srcWidth) {
			width = srcWidth;
		}
		if (height > srcHeight) {
			height = srcHeight;
		}
		if ((xSrc + width) > srcWidth) {
			width = (srcWidth - xSrc);
		}
		if ((ySrc + height) > srcHeight) {
			height = srcHeight - ySrc;
		}
		g.drawRegion(src, xSrc, ySrc, width, height, transform, xDest, yDest, anchor);
	}
}
