/*
 * Provides static screen widgets for a Java ME game: word-wrapped scrolling text, a high-score
 * table kept in an RMS record store, a letter-by-letter name entry and a selectable menu with a
 * sprite picker. It also has an error screen, clip save and restore, and a key-value property
 * table. Widgets follow an init, update, draw and clear order where those methods exist. Init
 * stores layout and content in static fields that the widget's other methods share. Update takes a
 * key-state bit mask and finds fresh presses by comparing it with the previous mask, and draw
 * paints from that state. Because all state is static, only one scroll, score table, name entry
 * and menu can be live at a time.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class UiUtil {

    /**
     * As indexes into errorMessages, a negative code such as ERROR_GENERAL falls to the last,
     * generic entry in drawErrorScreen.
     */
    public static int ERROR_GENERAL = -1;
    public static int ERROR_INIT = 2;
    public static int defaultState = 1;
    public static int ERROR_SCREEN_SIZE = 0;
    public static int ERROR_RESOURCES = 5;

    /**
     * Set by the init methods so that the next draw captures the clip (scroll) or repaints
     * everything (scores, menu); that draw clears it.
     */
    private static boolean scrollDirty;
    private static boolean scoresDirty;
    private static boolean menuDirty;
    private static String[] scrollLines;
    private static char[] nameChars;
    private static int scrollViewH;
    private static int lineHeight;
    private static int lineCount;
    /**
     * Clip captured on the first drawScroll after initScroll and restored after every scroll draw.
     */
    private static int[] savedClip = new int[4];
    /**
     * Key mask from the previous updateScroll. Starting at -1 (all bits set) means keys already
     * held when the scroll opens do not count as presses.
     */
    private static int lastFlags;
    private static int scrollStep;
    private static int viewWidth;
    private static int viewX;
    private static int textCenterX;
    private static int viewY;
    private static int scrollOffset;
    private static int scoreAreaHeight;
    private static int scoreLineHeight;
    private static int scoreStartY;
    /**
     * Number of high-score records, set by initScoreStore and used as the 1-based record range by
     * every score method.
     */
    public static int scoreCount;
    private static int scoreWidth;
    private static int scoreX;
    private static int scoreCenterX;
    private static int scoreY;
    private static int charWidth;
    private static int cursorIndex;
    private static int cursorGap;
    private static int cursorColor;
    private static int lastNameFlags;
    private static int nameLength;
    private static int nameX;
    private static int nameY;
    private static int menuExtra;
    private static int menuHeight;
    private static int menuFlags;
    private static int menuSpacing;
    private static int menuWidth;
    private static int menuX;
    private static int menuCenterX;
    /**
     * Picker placement bits read by drawMenu: 1 draws two pickers, 1 with 2 puts them beside the
     * selected label, 12 centres one, and 4 or 8 puts it at the left or right edge.
     */
    public static int menuAlign;
    public static int menuItemHeight;
    public static int selectedIndex;
    public static int menuItemStep;
    public static int menuValueX;
    public static int menuStartY;
    public static int menuCount;
    /**
     * Two-digit value parsed from the front of each menu item; updateMenu returns these values,
     * not indexes.
     */
    public static int[] menuValues;
    private static int[] savedMenuClip = new int[4];

    /**
     * Selection that drawMenu drew last; getCursorRect and drawMenu compare it with selectedIndex
     * to tell what changed.
     */
    public static int prevIndex;
    public static int lastMenuFlags;
    /**
     * String keys mapped to string values, filled by loadProperties and read by getIntProperty and
     * getStringProperty.
     */
    public static Hashtable properties = new Hashtable();
    private static BitmapFont scrollFont;
    private static BitmapFont scoreFont;
    private static BitmapFont nameFont;
    private static BitmapFont menuFont;
    private static AnimatedSprite menuPicker;

    public static String[] menuLabels;

    /**
     * Each row is one error screen: the code line first, then description lines drawn one per text
     * row.
     */
    private static final String[][] errorMessages = new String[][]
    {
        {
            "ERROR 0x0000", "Invalid resolution.", "", "Description:", "The resolution of", "your device is", "not supported."
        }
        , {"ERROR 0x0001", "Intro failed."},
        {"ERROR 0x0002", "Init failed."},
        {"ERROR 0x0003", "WMAPI not found."},
        {"ERROR 0x0004", "Communication error."},
        {"ERROR 0x0005", "Res load failed."},
        {"ERROR 0x0006", "Game init failed."},
        {"ERROR 0x0007", "Level init failed."},
        {"ERROR 0x0008", "Custom error."},
        {"ERROR 0xffff", "Generic error."}
    };

    /**
     * Splits text into lines no wider than width pixels as measured by font. Lines break at the
     * last space before the overflow, at '\n' or '$' (forced breaks that are dropped from the
     * output), and mid-word when the system font is used. A line is emitted only when a break is
     * reached, so text after the last break is returned only if the text ends with a delimiter. At
     * most 150 lines fit in the buffer.
     */
    public static String[] wrapText(String text, BitmapFont font, int width)
    {
        // Index of the most recent space scanned, updated at the end of each pass; used when the
        // last recorded space lies before the current line.
        int AFTER_LAST_WORD = 0;

        String[] lines = new String[150];
        int FIRST_CHAR = 0;
        // LAST_CHAR 0 means no line is pending. Any other value makes the check after the branches
        // emit text[FIRST_CHAR..LAST_CHAR].
        int LAST_CHAR = 0;
        int SPACE_CHAR = 0;
        int LINE_STARTS_AT = 0;
        int LINE_COUNT = 0;
        final int TEXT_WIDTH = width;

        for (int i = 0; i < text.length(); i++)
        {

            // Width of the current line up to, but not including, character i.
            int linewidth = font.getStringWidth(text.substring(LINE_STARTS_AT, i));

            char cha = text.charAt(i);

            // Ordinary characters and delimiters that still fit are handled here; a delimiter
            // reached after the line has overflowed goes to the rewind branch below.
            if ((cha != '\n' && cha != '$') || linewidth <= TEXT_WIDTH)
            {
                if (cha != '\n' && cha != '$')
                {
                    // A space after the line overflowed: the line ends just before the previous
                    // space, the last word boundary that still fit, and the next line starts after
                    // it.
                    if (cha == ' ' && linewidth > TEXT_WIDTH)
                    {
                        // end of line
                        LAST_CHAR = SPACE_CHAR - 1;
                        FIRST_CHAR = LINE_STARTS_AT;
                        LINE_STARTS_AT = SPACE_CHAR + 1;
                        // goto next line

                        // no earlier space on this line: break at the last space seen
                        if (LAST_CHAR < FIRST_CHAR)
                        {
                            LAST_CHAR = AFTER_LAST_WORD;
                            LINE_STARTS_AT = AFTER_LAST_WORD + 1;
                        }

                        // The current space becomes the break candidate for the next line.
                        SPACE_CHAR = i;
                    }
                    else if (cha == ' ')
                    {
                        SPACE_CHAR = i;
                    }
                    else if (BitmapFont.useSystemFont && linewidth > TEXT_WIDTH)
                    {
                        // end of line
                        FIRST_CHAR = LINE_STARTS_AT;
                        LINE_STARTS_AT = i - 1;
                        LAST_CHAR = LINE_STARTS_AT - 1;
                        // goto next line
                    }
                }
                else
                {
                    // A forced break: the pending line is the text before the delimiter.
                    if (LINE_STARTS_AT != i - 1)
                    {
                        LAST_CHAR = i - 1;
                        FIRST_CHAR = LINE_STARTS_AT;
                        // skip newline delimiter
                    }
                    else
                    {
                        // one-character line, which LAST_CHAR 0 could not mark
                        lines[LINE_COUNT++] = text.substring(LINE_STARTS_AT, i);
                    }

                    // The next line starts after the delimiter, so '$' and '\n' never appear in
                    // the output.
                    LINE_STARTS_AT = i + 1;
                    // goto next line
                }
            }
            else
            {
                // delimiter reached beyond the width: break at the last space and rescan
                if (LINE_STARTS_AT < SPACE_CHAR - 1)
                {
                    LAST_CHAR = SPACE_CHAR - 1;
                    FIRST_CHAR = LINE_STARTS_AT;
                    LINE_STARTS_AT = SPACE_CHAR + 1;
                }
                else
                {
                    // No space inside this line: it is cut three characters before the delimiter
                    // and its last two characters carry over.
                    FIRST_CHAR = LINE_STARTS_AT;
                    LINE_STARTS_AT = i - 2;
                    LAST_CHAR = i - 3;
                }

                // Rewinding i makes the loop rescan from the new line start (the increment resumes
                // one past it), so the delimiter is seen again and measured against the shorter
                // line.
                i = LINE_STARTS_AT;
            }

            // Emit the pending line and clear LAST_CHAR so it is stored once.
            if (LAST_CHAR != 0)
            {
                lines[LINE_COUNT] = text.substring(FIRST_CHAR, LAST_CHAR + 1);

                LINE_COUNT++;

                LAST_CHAR = 0;
            }

            if (text.charAt(i) == ' ')
            {
                AFTER_LAST_WORD = i;
            }
        }

        // Copied into an exact-size array so callers can use length as the line count.
        String[] wrapped = new String[LINE_COUNT];

        System.arraycopy(lines, 0, wrapped, 0, LINE_COUNT);

        System.gc();

        return wrapped;
    }

    /**
     * Returns the segments that end with SEPARATOR; text after the last separator is dropped, and
     * a string without separators gives an empty array. Example: "01Play$02Quit$" with '$' gives
     * {"01Play", "02Quit"}.
     */
    private static String[] splitString(String string, char SEPARATOR)
    {
        String[] splitted = null;
        int occurrences = 0;
        int startIndex = 0;
        int segmentCount = 0;

        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) == SEPARATOR)
            {
                occurrences++;
            }
        }

        // Sized by the separator count, which equals the number of terminated segments.
        splitted = new String[occurrences];

        for (int i = 0; i < string.length(); i++)
        {
            if (string.charAt(i) == SEPARATOR)
            {
                splitted[segmentCount] = string.substring(startIndex, i);
                segmentCount++;
                startIndex = i + 1;
            }
        }

        return splitted;
    }

    /**
     * Loads filename plus ".png" as an application resource; any failure, including a missing
     * file, returns null instead of throwing.
     */
    public static Image loadImage(String filename)
    {

        Image image = null;

        try
        {
            image = Image.createImage(filename + ".png");
        }
        catch (Exception e)
        {

            image = null;
        }

        return image;
    }

    /**
     * Paints a full-screen error and flushes it: a blue background, the white rows for code
     * message, then clarification. It then calls canvas.waitForKey(true).
     */
    public static void drawErrorScreen(BinLifeCanvas canvas, Graphics g, int message, String clarification)
    {
        int canvasWidth = canvas.getWidth();

        int canvasHeight = canvas.getHeight();

        // Undoes any translation so coordinates are absolute screen pixels.
        g.translate(-g.getTranslateX(), -g.getTranslateY());

        g.setClip(0, 0, canvasWidth, canvasHeight);

        g.setColor(0xFF);
        g.fillRect(0, 0, canvas.getWidth(), canvasHeight);

        // Leaves a 2-pixel margin on each side; text is drawn at x 2.
        g.setClip(2, 0, canvasWidth - 4, canvasHeight);

        g.setColor(0xFFFFFF);

        // Unknown codes, including negative ones, show the last, generic row.
        if (message < 0 || message >= errorMessages.length)
        {
            message = errorMessages.length - 1;
        }

        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int fontHeight = g.getFont().getHeight();

        // The row height is capped at one eighth of the screen so at least eight rows fit
        // vertically; a taller font makes rows overlap.
        if (fontHeight > canvasHeight / 8)
        {
            fontHeight = canvasHeight / 8;
        }

        int i = 0;
        for (i = 0; i < errorMessages[message].length; i++)
        {
            g.drawString(errorMessages[message][i], 2, i * fontHeight, Graphics.TOP | Graphics.LEFT);
        }

        if (clarification != null)
        {
            // Wraps clarification without splitting it. The whole string is drawn once per inner
            // width it spans, each copy shifted left by one inner width and down one row, so the
            // clip shows the next slice. Example: a string 250 wide on a 128-pixel screen (124
            // inner) gives 250/124 = 2, so rows c = 0..2 are drawn at x 2, -122 and -246.
            for (int c = 0; c <= g.getFont().stringWidth(clarification) / (canvasWidth - 4); c++)
            {
                g.drawString(clarification, 2 - (canvasWidth - 4) * c, (i + c) * fontHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        canvas.flushGraphics();

        canvas.waitForKey(true);
    }

    /**
     * Captures the clip rectangle and, if asked, the translation, in the layout restoreClip
     * expects: x, y, width, height, then translateX, translateY.
     */
    public static int[] saveClip(Graphics g, boolean save_translation)
    {
        int[] saved = new int[save_translation ? 6 : 4];

        if (save_translation)
        {
            saved[4] = g.getTranslateX();
            saved[5] = g.getTranslateY();
        }

        saved[0] = g.getClipX();
        saved[1] = g.getClipY();
        saved[2] = g.getClipWidth();
        saved[3] = g.getClipHeight();

        return saved;
    }

    /**
     * Missing keys and values that do not parse as a decimal int both give defaultValue.
     */
    public static final int getIntProperty(String name, int defaultValue)
    {
        int integer = 0;

        if (properties.get(name) == null)
        {
            return defaultValue;
        }

        try
        {
            integer = Integer.parseInt((String) properties.get(name));
        }
        catch (Exception e)
        {
            integer = defaultValue;
        }

        return integer;
    }

    /**
     * A missing key returns the key itself, so the name serves as fallback text.
     */
    public static final String getStringProperty(String name)
    {
        if (properties.get(name) == null)
        {
            return name;
        }

        return (String) properties.get(name);
    }

    /**
     * Wraps text for the box and resets scrolling; the wrap width leaves 3 pixels on each side and
     * also subtracts twice x. Anchor bits are the Graphics values: 2 (VCENTER) and 32 (BOTTOM)
     * move the box up by half or all of height, and 1 (HCENTER) and 8 (RIGHT) move it left by half
     * or all of width.
     */
    public static void initScroll(String text, int x, int y, int width, int height, int anchor, BitmapFont font, int charlevel, int spacing)
    {
        scrollLines = wrapText(text, font, width - 3 * 2 - x * 2);
        lineCount = scrollLines.length;
        scrollFont = font;
        lineHeight = scrollFont.getHeight() + spacing;
        viewX = x;
        viewY = y;
        viewWidth = width;
        scrollViewH = height;

        if ((anchor & 2) != 0)
        {
            viewY -= height / 2;
        }

        if ((anchor & 32) != 0)
        {
            viewY -= height;
        }

        if ((anchor & 1) != 0)
        {
            viewX -= width / 2;
        }

        if ((anchor & 8) != 0)
        {
            viewX -= width;
        }

        textCenterX = viewX + width / 2;
        scrollOffset = 0;
        // Scroll speed in pixels per update, which left and right presses adjust from 1 to
        // lineHeight.
        scrollStep = 2;
        lastFlags = -1;

        scrollDirty = true;
    }

    /**
     * Moves the text while up (2) or down (64) is held, changes speed on fresh left (4) or right
     * (32) presses, and returns true on a fresh fire (256) press; these are the GameCanvas
     * key-state bit values. A bit counts as freshly pressed only if it is set now and was clear in
     * the previous mask.
     */
    public static boolean updateScroll(int flags)
    {
        // Up moves the text down, stopping once the first line sits two line heights below the box
        // top.
        if ((flags & 2) != 0 && scrollOffset + scrollStep <= lineHeight * 2)
        {
            scrollOffset += scrollStep;
        }

        // Down moves the text up until the last line is about two lines above the bottom. Example:
        // lineHeight 10, 20 lines and height 100 give a limit of -(200 - 82) = -118.
        if ((flags & 64) != 0 && scrollOffset - scrollStep >= -(lineCount * lineHeight - (scrollViewH - lineHeight * 2 + 2)))
        {
            scrollOffset -= scrollStep;
        }

        if ((flags & 4) > (lastFlags & 4) && scrollStep > 1)
        {
            --scrollStep;
        }

        if ((flags & 32) > (lastFlags & 32) && scrollStep < lineHeight)
        {
            ++scrollStep;
        }

        boolean select = (flags & 256) > (lastFlags & 256);

        // Stored after the edge tests so each press is seen once.
        lastFlags = flags;

        return select;
    }

    public static void clearScroll()
    {
        scrollLines = null;
        System.gc();
    }

    /**
     * Clips to the box, draws the visible lines centred, then restores the clip saved on the first
     * draw after initScroll, even on later calls.
     */
    public static void drawScroll(Graphics g)
    {
        if (scrollDirty)
        {
            savedClip[0] = g.getClipX();
            savedClip[1] = g.getClipY();
            savedClip[2] = g.getClipWidth();
            savedClip[3] = g.getClipHeight();

            scrollDirty = false;
        }

        g.setClip(viewX, viewY, viewWidth, scrollViewH);

        for (int i = 0; i < lineCount; ++i)
        {
            int lineY = viewY + scrollOffset + lineHeight * i;

            // Skips lines wholly above the box and stops at the first line starting below it; the
            // clip trims lines that are partly visible.
            if (lineY > viewY - lineHeight)
            {
                if (lineY >= viewY + scrollViewH)
                {
                    break;
                }

                scrollFont.drawString(g, scrollLines[i], textCenterX, lineY, Graphics.HCENTER | Graphics.TOP);
            }
        }

        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    // shifts the lower records down and writes the new entry at the given rank
    public static void insertScore(String name, String score, int rank)
    {
        // Records are 14 bytes: a 7-character name, a space and a 6-digit score, as initScoreStore
        // writes them. Record ids start at 1, so 0-based rank r lives in record r+1.
        byte[] shifted = new byte[14];

        try
        {
            RecordStore rs = RecordStore.openRecordStore("HighScores", false);

            try
            {
                // Shifts from the bottom up so nothing is overwritten before it is copied, and the
                // old last record is lost. Example: scoreCount 6 and rank 2 copy 5 to 6, 4 to 5
                // and 3 to 4, then write record 3.
                for (int i = scoreCount; i > rank + 1; i--)
                {
                    rs.getRecord(i - 1, shifted, 0);
                    rs.setRecord(i, shifted, 0, 14);
                }

                name += " " + score;

                // Exactly 14 bytes are written, so name, space and score together must be at least
                // that long; an exception here is caught and nothing is written.
                rs.setRecord(rank + 1, name.getBytes(), 0, 14);
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns the 0-based rank where the argument would enter the table, or -1 if it is greater
     * than no stored score. The argument is compared with the 6 score characters at offset 8 of
     * each record, so string order equals numeric order only when it is also 6 digits, and a tie
     * ranks below the stored entry. Example: against 000600 down to 000100, "000350" first
     * compares greater at index 3.
     */
    public static int findScoreRank(String name)
    {
        byte[] readBuffer = new byte[14];

        int rank = 0;
        int i = 0;

        try
        {
            RecordStore rs = RecordStore.openRecordStore("HighScores", false);

            try
            {
                for (i = 0; i < scoreCount; i++)
                {
                    rs.getRecord(i + 1, readBuffer, 0);

                    rank = name.compareTo(new String(readBuffer, 8, 6));

                    if (rank > 0)
                    {
                        break;
                    }
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }

        // A failure to open or read leaves rank at 0 or below, which gives -1.
        return rank > 0 ? i : -1;
    }

    /**
     * Sets scoreCount and, if the store does not hold exactly that many records, deletes it and
     * refills it with defaults. Names come from defaultScoreNames in order, and scores fall by 100
     * per rank. Example: count 6 gives "ACE     000600" for record 1 down to "FLASH   000100" for
     * record 6.
     */
    public static void initScoreStore(int count)
    {
        scoreCount = count;

        try
        {
            RecordStore rs = RecordStore.openRecordStore("HighScores", true);

            try
            {
                if (rs.getNumRecords() != scoreCount)
                {
                    // The store is closed before deletion because RMS refuses to delete an open
                    // store; the finally then closes the new one.
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("HighScores");
                    rs = RecordStore.openRecordStore("HighScores", true);

                    for (int i = 1; i <= scoreCount; i++)
                    {
                        rs.addRecord((defaultScoreNames[i - 1] + " 000" + (scoreCount - i + 1) + "00").getBytes(), 0, 14);
                    }
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }
    }

    private static final String[] defaultScoreNames =
    {
        "ACE    ", "BLAZE  ", "COMET  ", "DASH   ", "EMBER  ", "FLASH  "
    };

    public static String[] scoreLines = null;

    /**
     * Computes the centred layout and reads each record into scoreLines; initScoreStore must have
     * set scoreCount first. Anchor bits work as in initScroll.
     */
    public static void initScores(int x, int y, int width, int height, int anchor, BitmapFont font, int fg, int spacing)
    {
        byte[] readBuffer = new byte[14];

        scoreLines = new String[16];

        scoreFont = font;
        scoreLineHeight = scoreFont.getHeight() + spacing;
        scoreX = x;
        scoreY = y;
        scoreWidth = width;
        scoreAreaHeight = height;

        if ((anchor & 2) != 0)
        {
            scoreY -= height / 2;
        }

        if ((anchor & 32) != 0)
        {
            scoreY -= height;
        }

        if ((anchor & 1) != 0)
        {
            scoreX -= width / 2;
        }

        if ((anchor & 8) != 0)
        {
            scoreX -= width;
        }

        scoreCenterX = scoreX + scoreWidth / 2;

        // The span between the first and last line centres; half of what remains in the area goes
        // above. Example: line height 12, 6 scores and height 100 give a span of 60, so the first
        // centre is 20 pixels below the top.
        int scoresHeight = scoreLineHeight * (scoreCount - 1);
        scoreStartY = scoreY + (scoreAreaHeight - scoresHeight) / 2;

        try
        {
            RecordStore rs = RecordStore.openRecordStore("HighScores", false);

            try
            {
                for (int i = 0; i < scoreCount; i++)
                {
                    rs.getRecord(i + 1, readBuffer, 0);
                    // Each line is the raw 14-byte record, name padding included.
                    scoreLines[i] = new String(readBuffer);
                }
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch (Exception e)
        {
        }

        scoresDirty = true;
    }

    public static void clearScores()
    {
        scoreFont = null;
        scoreLines = null;
        System.gc();
    }

    /**
     * Draws only after initScores or when dirty is true. Each line gets a 1-based rank prefix and
     * is centred on its row, and null lines are skipped.
     */
    public static void drawScores(Graphics g, boolean dirty)
    {
        if (scoresDirty || dirty)
        {
            for (int i = 0; i < scoreCount; i++)
            {
                if (scoreLines[i] == null)
                {
                    continue;
                }

                final String scoreString = (i + 1) + ". " + scoreLines[i];

                scoreFont.drawString(g, scoreString, scoreCenterX, scoreStartY + scoreLineHeight * i, Graphics.HCENTER | Graphics.VCENTER);
            }

            scoresDirty = false;
        }
    }

    /**
     * Reads modified-UTF strings until the stream ends and stores each "key: value" line. The
     * value starts two characters after the colon, so exactly one character must separate them,
     * and lines without a colon are ignored. Keys accumulate across calls, and a repeated key
     * overwrites. Example: "lives: 3" stores lives -> "3".
     */
    public static void loadProperties(String name) throws IOException
    {
        InputStream file = MainCanvas.getResourceStream(name);

        DataInputStream dataStream = new DataInputStream(file);

        try
        {
            String line;

            // The loop ends when EOFException is thrown at the end of input and caught below.
            while ((line = dataStream.readUTF()) != null)
            {
                int delimiter = line.indexOf(':');

                if (delimiter > -1)
                {
                    String property = line.substring(0, delimiter);
                    String value = line.substring(delimiter + 2, line.length());

                    properties.put(property, value);
                }
            }
        }
        catch (EOFException eof)
        {
        }

        dataStream.close();

        System.gc();
    }

    /**
     * Starts a name of length characters as 'A' followed by spaces, with the cursor on the first.
     * Cells are charWidth wide, and anchors shift the box by half or all of its size plus 1 or 2
     * pixels for the cursor border.
     */
    public static void initNameEntry(int x, int y, int anchor, int length, BitmapFont font, int gap, int cursorColor)
    {
        nameFont = font;
        nameX = x;
        nameY = y;
        nameLength = length;
        cursorGap = gap;
        UiUtil.cursorColor = cursorColor;
        cursorIndex = 0;

        charWidth = nameFont.maxGlyphWidth - 2;

        nameChars = new char[length];

        for (int i = 1; i < length; ++i)
        {
            nameChars[i] = ' ';
        }

        nameChars[0] = 'A';

        lastNameFlags = -1;

        if ((anchor & 2) != 0)
        {
            nameY -= nameFont.getHeight() / 2 + 1;
        }

        if ((anchor & 32) != 0)
        {
            nameY -= nameFont.getHeight() + 2;
        }

        if ((anchor & 1) != 0)
        {
            nameX -= charWidth * length / 2 + 1;
        }

        if ((anchor & 8) != 0)
        {
            nameX -= charWidth * length + 2;
        }
    }

    /**
     * Handles fresh presses only: up and down cycle the current character, and left and right move
     * the cursor with wrap-around. Fire returns the whole name, trailing spaces included;
     * otherwise the result is null.
     */
    public static String updateNameEntry(int flags)
    {
        if ((flags & 2) > (lastNameFlags & 2))
        {
            // Up goes space, 'A' ... 'Z', then back to space once it passes 'Z'.
            nameChars[cursorIndex] = nameChars[cursorIndex] == ' ' ? 'A' : (char) (nameChars[cursorIndex] + 1);

            if (nameChars[cursorIndex] > 'Z')
            {
                nameChars[cursorIndex] = ' ';
            }
        }

        if ((flags & 64) > (lastNameFlags & 64))
        {
            // Down runs the other way: 'A' becomes space, and space drops below ' ', so it wraps
            // to 'Z'.
            nameChars[cursorIndex] = nameChars[cursorIndex] == 'A' ? ' ' : (char) (nameChars[cursorIndex] - 1);

            if (nameChars[cursorIndex] < ' ')
            {
                nameChars[cursorIndex] = 'Z';
            }
        }

        if ((flags & 4) > (lastNameFlags & 4))
        {
            cursorIndex--;

            if (cursorIndex < 0)
            {
                cursorIndex = nameLength - 1;
            }
        }

        if ((flags & 32) > (lastNameFlags & 32))
        {
            cursorIndex++;

            if (cursorIndex >= nameLength)
            {
                cursorIndex = 0;
            }
            else
            {
                // Stepping right onto a blank copies the previous letter so editing starts from
                // it; wrapping to the first cell copies nothing.
                if (nameChars[cursorIndex] == ' ')
                {
                    nameChars[cursorIndex] = nameChars[cursorIndex - 1];
                }
            }
        }

        String newName = (flags & 256) > (lastNameFlags & 256) ? new String(nameChars) : null;

        lastNameFlags = flags;

        return newName;
    }

    /**
     * Fills the cursor box under the current cell, stepping charWidth plus gap per cell, then
     * draws the name over it, inset by one pixel.
     */
    public static void drawNameEntry(Graphics g)
    {
        g.setColor(cursorColor);

        g.fillRect(nameX + (charWidth + cursorGap) * cursorIndex, nameY, charWidth, nameFont.getHeight() + 2);

        nameFont.drawString(g, new String(nameChars), nameX + 1, nameY + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns the rectangle the next drawMenu will change, or null if nothing changes. That is the
     * old picker row when the selection moved, otherwise the selected row if the picker is
     * animated. It compares against prevIndex, so it must be called before drawMenu resets it.
     */
    public static int[] getCursorRect()
    {
        int rect[] = new int[4];

        if (selectedIndex != prevIndex)
        {
            rect[0] = menuX;
            rect[1] = menuStartY + prevIndex * menuItemStep;
            rect[2] = menuPicker.getWidth();
            rect[3] = menuItemHeight + 3;

            return rect;
        }

        if (menuPicker.getFrameCount() > 1)
        {
            rect[0] = menuX;
            rect[1] = menuStartY + selectedIndex * menuItemStep - menuItemHeight / 2;
            rect[2] = menuWidth;
            rect[3] = menuItemHeight;

            return rect;
        }

        return null;
    }

    /**
     * Parses items as '$'-terminated entries, each starting with two decimal digits that become
     * its value and are cut from the label. selected is matched against those values, not indexes,
     * and falls back to index 0. Example: "01Play$02Options$" with selected 2 gives labels Play
     * and Options, values 1 and 2, and selectedIndex 1.
     */
    public static void initMenu(String items, int selected, int x, int y, int width, int height, int anchor, int flags, BitmapFont font, int charlevel, int menuSpacing, AnimatedSprite p, int itemHeight, int align)
    {
        menuLabels = splitString(items, '$');
        menuCount = menuLabels.length;
        menuValues = new int[menuCount];
        selectedIndex = 0;

        for (int i = 0; i < menuCount; ++i)
        {
            // Digits are read as tens then units, so "07" gives 7; each entry needs at least two
            // characters.
            menuValues[i] = Character.digit(menuLabels[i].charAt(0), 10) * 10 + Character.digit(menuLabels[i].charAt(1), 10);

            if (menuValues[i] == selected)
            {
                selectedIndex = i;
            }

            menuLabels[i] = menuLabels[i].substring(2);
        }

        menuPicker = p;
        menuFlags = flags;
        menuItemHeight = itemHeight;
        menuAlign = align;

        menuX = x;
        int menuY = y;
        menuWidth = width;
        menuHeight = height;

        if ((anchor & 2) != 0)
        {
            menuY -= height / 2;
        }

        if ((anchor & 32) != 0)
        {
            menuY -= height;
        }

        if ((anchor & 1) != 0)
        {
            menuX -= width / 2;
        }

        if ((anchor & 8) != 0)
        {
            menuX -= width;
        }

        menuExtra = charlevel;
        UiUtil.menuSpacing = menuSpacing;
        menuFont = font;
        menuItemStep = menuFont.getHeight() + UiUtil.menuSpacing;

        prevIndex = selectedIndex;

        lastMenuFlags = -1;

        menuCenterX = menuX + menuWidth / 2;

        // Text x from the horizontal anchor bits: 4 gives the left edge, 1 the centre, and
        // anything else the right edge.
        menuValueX = (menuFlags & 4) != 0 ? menuX
                : (menuFlags & 1) != 0 ? menuCenterX
                : menuX + menuWidth;

        // With 16 (TOP) items start at the box top, with 2 (VCENTER) the block is centred, and
        // otherwise it ends at the bottom. Half of menuHeight_f is then added because labels are
        // drawn centred on their y. Example: VCENTER, height 100, step 20 and 3 items give
        // menuHeight_f 60, so the centres sit at 30, 50 and 70.
        int menuHeight_f = (menuFlags & 16) != 0
                ? menuItemStep
                : (menuFlags & 2) != 0
                        ? menuHeight - menuItemStep * (menuCount - 1)
                        : menuItemStep;

        menuStartY = (menuFlags & 16) != 0
                ? menuY
                : (menuFlags & 2) != 0
                        ? menuY
                        : menuY + menuHeight - menuItemStep * menuCount;

        menuStartY += menuHeight_f / 2;

        // Keeps only the horizontal bits (1, 4, 8) and forces 2 so drawString centres each label
        // vertically on its row y.
        menuFlags &= 0xD;
        menuFlags |= 2;

        menuDirty = true;
    }

    /**
     * Moves the selection on fresh up or down presses, wrapping at both ends, and advances the
     * picker animation on every call. It returns the selected item's value on a fresh fire press,
     * else -1.
     */
    public static int updateMenu(int flags)
    {
        if ((flags & 2) > (lastMenuFlags & 2))
        {
            --selectedIndex;
        }

        if ((flags & 64) > (lastMenuFlags & 64))
        {
            ++selectedIndex;
        }

        if (selectedIndex < 0)
        {
            selectedIndex = menuCount - 1;
        }

        if (selectedIndex >= menuCount)
        {
            selectedIndex = 0;
        }

        int selectedValue = (flags & 256) > (lastMenuFlags & 256) ? menuValues[selectedIndex] : -1;

        menuPicker.nextFrame();

        lastMenuFlags = flags;

        return selectedValue;
    }

    public static void clearMenu()
    {
        menuFont = null;
        menuLabels = null;
        menuPicker = null;
        System.gc();
    }

    /**
     * Repaints as little as possible. It redraws everything when dirty is passed or after
     * initMenu, the picker plus the old and new labels when the selection moved, and the picker
     * plus the selected label when the picker is animated.
     */
    public static void drawMenu(Graphics g, boolean dirty)
    {
        if (menuDirty)
        {
            savedMenuClip[0] = g.getClipX();
            savedMenuClip[1] = g.getClipY();
            savedMenuClip[2] = g.getClipWidth();
            savedMenuClip[3] = g.getClipHeight();
        }

        // The local variable shadows the field; clearing the field limits the full repaint to once
        // per initMenu.
        boolean menuDirty = dirty || UiUtil.menuDirty;

        UiUtil.menuDirty = false;

        // the picker is redrawn when the menu is dirty, the selection moved or the picker is animated
        if (menuDirty || selectedIndex != prevIndex || menuPicker.getFrameCount() > 1)
        {
            // Update the picker
            final int menuY = menuStartY + selectedIndex * menuItemStep;

            // Bit 1 paints the picker twice: the first copy here, the second at the shared paint
            // call below.
            if ((menuAlign & 1) != 0)
            {
                if ((menuAlign & 2) == 0)
                {
                    // one picker at each edge of the menu
                    menuPicker.setPosition(menuX, menuY - menuPicker.getHeight() / 2);
                    menuPicker.paint(g);
                    menuPicker.setPosition(menuX + menuWidth - menuPicker.getWidth(), menuY - menuPicker.getHeight() / 2);
                }
                else
                {
                    // one picker on each side of the selected label
                    int totalPickerWidth = (menuFont.getStringWidth(menuLabels[selectedIndex]) + menuExtra) / 2;

                    // totalPickerWidth is half of the label width plus menuExtra, so the pickers
                    // sit that far either side of the centre.
                    menuPicker.setPosition(menuCenterX - menuPicker.getWidth() - totalPickerWidth, menuY - menuPicker.getHeight() / 2);
                    menuPicker.paint(g);
                    menuPicker.setPosition(menuCenterX + totalPickerWidth, menuY - menuPicker.getHeight() / 2);
                }
            }
            else if ((menuAlign & 2) == 0)
            {
                // A single picker: 12 centres it on the row, and 4 or 8 puts its top at the row y
                // on the left or right edge. Any other value leaves it where it was.
                if ((menuAlign & 12) == 12)
                {
                    menuPicker.setPosition(menuCenterX - menuPicker.getWidth() / 2, menuY - menuPicker.getHeight() / 2);
                }
                else if ((menuAlign & 4) != 0)
                {
                    menuPicker.setPosition(menuX, menuY);
                }
                else if ((menuAlign & 8) != 0)
                {
                    menuPicker.setPosition(menuX + menuWidth - menuPicker.getWidth(), menuY);
                }
            }

            menuPicker.paint(g);
        }

        int pickerOffset = 0;

        // With a left picker, labels are pushed right by its width plus 5 pixels.
        if ((menuAlign & 4) != 0)
        {
            pickerOffset = menuPicker.getWidth() + 5;
        }

        if (menuDirty)
        {
            for (int i = 0; i < menuCount; i++)
            {
                menuFont.drawString(g, menuLabels[i], menuValueX + pickerOffset, menuStartY + menuItemStep * i, menuFlags);
            }
        }
        else if (selectedIndex != prevIndex)
        {
            menuFont.drawString(g, menuLabels[prevIndex], menuValueX + pickerOffset, menuStartY + menuItemStep * prevIndex, menuFlags);
            menuFont.drawString(g, menuLabels[selectedIndex], menuValueX + pickerOffset, menuStartY + menuItemStep * selectedIndex, menuFlags);
        }
        else if (menuPicker.getFrameCount() > 1)
        {
            menuFont.drawString(g, menuLabels[selectedIndex], menuValueX + pickerOffset, menuStartY + menuItemStep * selectedIndex, menuFlags);
        }

        // Recorded last so the next call and getCursorRect see what is now on screen.
        prevIndex = selectedIndex;
    }

    /**
     * Reverses saveClip. A 6-element array also restores the saved translation by translating by
     * the difference, because translate is relative.
     */
    public static void restoreClip(Graphics g, int[] saved)
    {
        if (saved.length >= 6)
        {
            g.translate(saved[4] - g.getTranslateX(), saved[5] - g.getTranslateY());
        }

        g.setClip(saved[0], saved[1], saved[2], saved[3]);
    }
}
