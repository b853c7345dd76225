/*
 * Draws text from bitmap glyph strips split across several pages, or with the device font when the
 * shared flag is set. load reads each page's PNG strip and a data resource listing its characters
 * and widths, and from the widths builds each glyph's x offset in the strip. drawString and
 * getStringWidth upper-case the text, look up each character in the first page that holds it, and
 * advance by the same widths, so computed alignment matches the drawn text.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {

    /**
     * Shared by every font and checked in load, so it must be set before loading; a font loaded
     * while it is true has no pages to fall back on.
     */
    public static boolean useSystemFont = false;

    private BitmapFont() {
        spacing = 0;
    }

    public final void drawString(Graphics g, String s, int x, int y, int flags) {
        if (useSystemFont) {
            try {
                g.drawString(s, x, y, flags);
            } catch (Exception e) {
                return;
            }
            return;
        }
        int clipXTmp = g.getClipX();
        int clipYTmp = g.getClipY();
        int clipWTmp = g.getClipWidth();
        int clipHTmp = g.getClipHeight();
        // HCENTER moves x left by half the width: a 40-pixel string moves 20 pixels left.
        if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= getStringWidth(s) >> 1;
        }
        if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= getStringWidth(s);
        }
        // BASELINE is treated as a vertical centre, moving y up by half the glyph height.
        if ((flags & Graphics.BASELINE) == Graphics.BASELINE) {
            y -= getHeight() >> 1;
        }
        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= getHeight();
        }

        int index = -1;
        int auxX = x;
        // Lookups compare against the characters read from the data files, so only upper-case
        // entries can match.
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                for (int j = 0; j < pageChars.length; j++) {
                    if ((pageChars[j] != null) && ((index = pageChars[j].indexOf(s.charAt(i))) != -1)) {
                        // Clips to one glyph cell and draws the whole strip shifted left by that
                        // glyph's offset: with offset 30 and width 8, only strip columns 30 to 37
                        // appear at auxX.
                        g.setClip(auxX, y, glyphWidths[j][index], pageImages[j].getHeight());
                        g.drawImage(pageImages[j], (auxX - glyphOffsets[j][index]), y, Graphics.TOP | Graphics.LEFT);
                        auxX = auxX + glyphWidths[j][index] + spacing + extraSpacing;
                        break;
                    }
                }
                // Restores the caller's clip after every character, found or not.
                g.setClip(clipXTmp, clipYTmp, clipWTmp, clipHTmp);
                if (index == -1) {
                    System.out.println("Not_found: " + s.charAt(i));
                }
            } else {
                // A space advances by page 0's first glyph width plus extraSpacing, without the
                // normal spacing.
                auxX = auxX + glyphWidths[0][0] + extraSpacing;
            }
        }
    }

    public final int getHeight() {
        if (useSystemFont) {
            return Font.getDefaultFont().getHeight();
        }
        return pageImages[0].getHeight();
    }

    /**
     * Page p is read from name_p.png and the data resource name_p; sep becomes the gap between
     * letters.
     */
    public static BitmapFont load(MIDlet parent, String name, int sep, int pages) {
        BitmapFont f = new BitmapFont();
        f.spacing = sep; //sets the separation in pixels between letters
        if (!useSystemFont) {
            try {
                f.pageChars = new String[pages];
                f.pageImages = new Image[pages];
                f.glyphOffsets = new int[pages][];
                f.glyphWidths = new byte[pages][];
                for (int p = 0; p < pages; p++) {
                    f.pageImages[p] = Image.createImage(name + "_" + p + ".png");
                    final StringBuffer tmp = new StringBuffer();
                    DataInputStream is = new DataInputStream(parent.getClass().getResourceAsStream(name + "_" + p));
                    try {
                        // Data layout: a byte count, a byte of extra spacing, then for each glyph
                        // a UTF string and a width byte.
                        byte len = is.readByte();
                        // Each page overwrites this, so the last page read sets the value for the
                        // whole font.
                        f.extraSpacing = is.readByte();
                        // One extra slot holds the strip's total width; offsets are running sums,
                        // so widths 5, 7, 6 give offsets 0, 5, 12, 18.
                        f.glyphOffsets[p] = new int[len + 1];
                        f.glyphWidths[p] = new byte[len + 1];

                        for (int i = 0; i < len; i++) {
                            // A character's position in the string lines up with its width only
                            // when every entry is a single character.
                            tmp.append(is.readUTF());
                            f.glyphWidths[p][i] = is.readByte();
                            if (f.maxGlyphWidth < f.glyphWidths[p][i]) {
                                f.maxGlyphWidth = f.glyphWidths[p][i];
                            }
                            f.glyphOffsets[p][i + 1] = f.glyphOffsets[p][i] + f.glyphWidths[p][i];
                        }
                        is.close();
                        f.pageChars[p] = tmp.toString();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                // The font is discarded only when the first page image is missing.
                if ((f.pageImages == null) || (f.pageImages[0] == null)) {
                    f = null;
                }
            }
        }
        return f;
    }

    public final int getStringWidth(String s) {
        if (useSystemFont) {
            return Font.getDefaultFont().stringWidth(s);
        }
        int width = 0;
        int index = 0;
        s = s.toUpperCase();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) != ' ') {
                for (int j = 0; j < pageChars.length; j++) {
                    if ((pageChars[j] != null) && ((index = pageChars[j].indexOf(s.charAt(i))) != -1)) {
                        width += glyphWidths[j][index] + spacing + extraSpacing;
                        break;
                    }
                }
            } else {
                width += glyphWidths[0][0] + extraSpacing;
            }
        }
        return width;
    }

    private String[] pageChars;
    private Image[] pageImages;
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    private int spacing = 0;
    private int extraSpacing = 0;
    /**
     * Widest glyph seen across all loaded pages.
     */
    public int maxGlyphWidth = 0;
}
