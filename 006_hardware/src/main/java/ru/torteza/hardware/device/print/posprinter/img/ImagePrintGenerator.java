/*
 * Converts a small markup text into a one-bit image for a receipt printer. parseText splits the
 * text into lines and styled segments. wrapLines then breaks those lines to fit the printer width,
 * measuring with font metrics. renderTextToImage runs both steps and draws the rows top to bottom.
 * Supported markup is <br>, <hr/>, <center/>, <left/>, <right/>, <b>, <small>, <u> and <r> for
 * reverse print. Row height is fixed by the base font, whatever sizes the segments use.
 */
package ru.torteza.hardware.device.print.posprinter.img;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImagePrintGenerator {
	/**
	 * Extra pixels added to the base font size for each row, so every row is 26 + 10 = 36 pixels
	 * tall.
	 */
	private static final int LINE_SPACING = 10;
	private static final Font BASE_FONT = new Font("Serif", Font.PLAIN, 26);
	private static final Font SMALL_FONT = new Font("Serif", Font.PLAIN, 18);
	/**
	 * A run of text drawn with one font and one colour pair. A white background means no fill is
	 * drawn; white on black is reverse print.
	 */
	static class TextSegment {
		String text;
		Font font;
		Color fg, bg;
		public TextSegment(String text, Font font) {
			this.text = text;
			this.font = font;
			this.fg = Color.BLACK;
			this.bg = Color.WHITE;
		}
	}
	static class Line {
		List<TextSegment> segments = new ArrayList<>();
		// 0 - left, 1 - center, 2 - right
		int alignment = 0;
		/**
		 * Rule lines are drawn as a horizontal stroke, and any segments they carry are never
		 * drawn.
		 */
		boolean isHorizontalRule = false;
	}
	/**
	 * Turns each <br> into a newline so that parseText's line split handles both forms;
	 * "a<br><br>b" becomes "a\n\nb", which gives one empty line between the texts.
	 */
	private static String preProcessLineBreaks(String data) {
		StringBuilder processed = new StringBuilder();
		int pos = 0;
		while (true) {
			int idx = data.indexOf("<br>", pos);
			if (idx==-1) {
				processed.append(data.substring(pos));
				break;
			}
			processed.append(data.substring(pos, idx));
			int count = 0;
			while (data.startsWith("<br>", idx)) {
				count++;
				idx+=4;
			}
			for(int i = 0; i<count; i++) {
				processed.append("\n");
			}
			pos = idx;
		}
		return processed.toString();
	}
	public static List<Line> parseText(String data) {
		String preProcessed = preProcessLineBreaks(data);
		// The limit of -1 keeps trailing empty strings, so text ending in a break keeps its blank
		// final row.
		String[] rawLines = preProcessed.split("\\r?\\n", -1);
		List<Line> lines = new ArrayList<>();
		int persistentAlignment = 0;
		for (String raw: rawLines) {
			raw = raw.trim();
			// A blank line becomes one space so it still yields a segment and keeps its row after
			// wrapping.
			if (raw.isEmpty()) raw = " ";
			Line line = new Line();
			// <hr/> is removed from anywhere in the line, and the rest is still parsed but not
			// drawn.
			if (raw.contains("<hr/>")) {
				line.isHorizontalRule = true;
				raw = raw.replace("<hr/>", "").trim();
			}
			// Alignment tags count only at the start of a line and stay in force for every
			// following line until another one appears.
			if (raw.startsWith("<center/>")) {
				persistentAlignment = 1;
				raw = raw.replaceFirst("<center/>", "").trim();
			} else if (raw.startsWith("<left/>")) {
				persistentAlignment = 0;
				raw = raw.replaceFirst("<left/>", "").trim();
			} else if (raw.startsWith("<right/>")) {
				persistentAlignment = 2;
				raw = raw.replaceFirst("<right/>", "").trim();
			}
			line.alignment = persistentAlignment;
			// The font resets on each line. Every closing tag returns to BASE_FONT rather than the
			// previous font, so in <b><u>x</u>y the y is plain, and <small> drops bold or
			// underline.
			Font currentFont = BASE_FONT;
			int index = 0;
			while (index<raw.length()) {
				if (raw.startsWith("<b>", index)) {
					index+=3;
					currentFont = currentFont.deriveFont(Font.BOLD);
					continue;
				}
				if (raw.startsWith("</b>", index)) {
					index+=4;
					currentFont = BASE_FONT;
					continue;
				}
				if (raw.startsWith("<small>", index)) {
					index+=7;
					currentFont = SMALL_FONT;
					continue;
				}
				if (raw.startsWith("</small>", index)) {
					index+=8;
					currentFont = BASE_FONT;
					continue;
				}
				if (raw.startsWith("<u>", index)) {
					index+=3;
					Map<TextAttribute, Object> attrs = new HashMap<>(currentFont.getAttributes());
					attrs.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
					currentFont = currentFont.deriveFont(attrs);
					continue;
				}
				if (raw.startsWith("</u>", index)) {
					index+=4;
					currentFont = BASE_FONT;
					continue;
				}
				// Upside tags are consumed with no effect on the output.
				if (raw.startsWith("<upside>", index)) {
					index+=8;
					continue;
				}
				if (raw.startsWith("</upside>", index)) {
					index+=9;
					continue;
				}
				// Text up to </r> becomes one reverse segment, with any tags inside kept
				// literally. Without a closing tag, end + 4 passes the line length and ends the
				// scan.
				if (raw.startsWith("<r>", index)) {
					index+=3;
					int end = raw.indexOf("</r>", index);
					if (end==-1) end = raw.length();
					String segmentText = raw.substring(index, end);
					TextSegment seg = new TextSegment(segmentText, currentFont);
					seg.fg = Color.WHITE;
					seg.bg = Color.BLACK;
					line.segments.add(seg);
					index = end + 4; 
					continue;
				}
				// A '<' that starts no known tag is emitted as a one-character segment so the scan
				// moves past it.
				if (raw.charAt(index)=='<') {
					line.segments.add(new TextSegment("<", currentFont));
					index++;
					continue;
				}
				int nextTag = raw.indexOf("<", index);
				if (nextTag==-1) nextTag = raw.length();
				String segmentText = raw.substring(index, nextTag);
				line.segments.add(new TextSegment(segmentText, currentFont));
				index = nextTag;
			}
			lines.add(line);
		}
		return lines;
	}
	/**
	 * Greedy wrap over tokens that alternate between whitespace runs and non-whitespace runs. With
	 * width 100, a row at 90 and a 20-pixel token, 110 > 100 starts a new row. An empty row always
	 * takes the token, so a word wider than the page stays whole on its own row.
	 */
	public static List<Line> wrapLines(Graphics2D g2d, List<Line> lines, int printerWidthPixels) {
		List<Line> wrapped = new ArrayList<>();
		Pattern tokenPattern = Pattern.compile("\\S+|\\s+");
		for (Line line: lines) {
			if (line.isHorizontalRule) {
				wrapped.add(line);
				continue;
			}
			Line currentLine = new Line();
			currentLine.alignment = line.alignment;
			for (TextSegment seg: line.segments) {
				Matcher m = tokenPattern.matcher(seg.text);
				while (m.find()) {
					String token = m.group();
					int currentWidth = 0;
					// The row width is re-measured for every token, using each segment's own font.
					for (TextSegment s: currentLine.segments) {
						currentWidth+=g2d.getFontMetrics(s.font).stringWidth(s.text);
					}
					int tokenWidth = g2d.getFontMetrics(seg.font).stringWidth(token);
					if (currentWidth+tokenWidth>printerWidthPixels && currentWidth>0) {
						wrapped.add(currentLine);
						currentLine = new Line();
						currentLine.alignment = line.alignment;
					}
					// A token with the same font and colours as the last segment is appended to
					// it, so rows hold few segments.
					if (!currentLine.segments.isEmpty()) {
						TextSegment last = currentLine.segments.get(currentLine.segments.size()-1);
						if (last.font.equals(seg.font) && last.fg.equals(seg.fg) && last.bg.equals(seg.bg)) {
							last.text+=token;
							continue;
						}
					}
					TextSegment newSeg = new TextSegment(token, seg.font);
					newSeg.fg = seg.fg;
					newSeg.bg = seg.bg;
					currentLine.segments.add(newSeg);
				}
			}
			// A line whose tags left no segments, such as "<b></b>", is dropped here.
			if (!currentLine.segments.isEmpty()) wrapped.add(currentLine);
		}
		return wrapped;
	}
	public static BufferedImage renderTextToImage(String text, int printerWidthPixels, int printerLeftMarginPixels) {
		List<Line> lines = parseText(text);
		// A 1x1 scratch image supplies a Graphics2D for font metrics before the real height is
		// known.
		BufferedImage tempImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2d = tempImg.createGraphics();
		g2d.setFont(BASE_FONT);
		List<Line> wrappedLines = wrapLines(g2d, lines, printerWidthPixels);
		g2d.dispose();
		int lineHeight = BASE_FONT.getSize()+LINE_SPACING;
		int imgHeight = wrappedLines.size()*lineHeight;
		int imgWidth = printerWidthPixels+printerLeftMarginPixels;
		// The height is rows times 36. If every line was dropped the height is zero, and the
		// BufferedImage constructor throws IllegalArgumentException.
		BufferedImage image = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, imgWidth, imgHeight);
		// y is the baseline of the current row, starting one base font size below the top.
		int y = BASE_FONT.getSize();
		for (Line line: wrappedLines) {
			if (line.isHorizontalRule) {
				g.setColor(Color.BLACK);
				// The rule sits half a font size above the baseline, roughly mid-row.
				g.drawLine(printerLeftMarginPixels, y-(BASE_FONT.getSize()/2), printerLeftMarginPixels+printerWidthPixels, y-(BASE_FONT.getSize()/2));
				y+=lineHeight;
				continue;
			}
			int lineWidth = 0;
			for (TextSegment seg: line.segments) {
				lineWidth+=g.getFontMetrics(seg.font).stringWidth(seg.text);
			}
			int x = printerLeftMarginPixels;
			// With width 576 and a 200-pixel line, centering gives margin + 188. A line wider than
			// the page gets a negative offset and starts left of the margin.
			if (line.alignment==1) {
				x = printerLeftMarginPixels+(printerWidthPixels-lineWidth)/2;
			} else if (line.alignment==2) {
				x = printerLeftMarginPixels+(printerWidthPixels-lineWidth);
			}
			for (TextSegment seg: line.segments) {
				g.setFont(seg.font);
				int segWidth = g.getFontMetrics(seg.font).stringWidth(seg.text);
				int segHeight = g.getFontMetrics(seg.font).getHeight();
				if (!seg.bg.equals(Color.WHITE)) {
					g.setColor(seg.bg);
					// The fill starts at the top of the ascent and spans the font height, so
					// reverse print covers the glyphs.
					g.fillRect(x, y-g.getFontMetrics(seg.font).getAscent(), segWidth, segHeight);
				}
				g.setColor(seg.fg);
				g.drawString(seg.text, x, y);
				x+=segWidth;
			}
			y+=lineHeight;
		}
		g.dispose();
		return image;
	}
}
