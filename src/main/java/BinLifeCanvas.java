/*
 * Wraps the game screen in a full-screen GameCanvas that turns raw key events into a bit mask,
 * paces frames, and runs blocking modal dialogs drawn with a BitmapFont. keyPressed and
 * keyReleased write pendingKeys and heldKeys, and each dialog polls getKeyStates() once per 50 ms
 * frame through syncFrame(). A dialog acts only on a rising edge of the 0x10000 (left/select) or
 * 0x20000 (right) bit. The dialogs call an SMS sender, a phone-number TextBox, the platform URL
 * handler, and an HTTP round trip that uploads and replaces the "HighScores" record store.
 * getGraphics() must run before any dialog, since it alone sets the Graphics and screen size they
 * draw with.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Game canvas that handles key input, frame timing and the high score,
 * URL and SMS dialogs.
 */
public class BinLifeCanvas extends GameCanvas implements CommandListener {

    /**
     * Pause flag: while true, syncFrame() keeps waiting.
     */
    public boolean paused;

    /** Set when the interrupt key is pressed. */
    public boolean interrupted = false;

    /**
     * Time delta between the current and the previous frame in milliseconds.
     */
    private long frameDelta = 1000;

    /**
     * Time elapsed since the previous frame, measured at the start of
     * syncFrame().
     */
    private long elapsedMillis = 1000;

    /**
     * Saves the time of the frame we just drew so we can calculate the
     * time delta next time we draw a frame.
     */
    private long lastFrameTime;

    /**
     * Keys that are currently held down.
     * Cleared when a key is released.
     */
    private long pendingKeys;

    /**
     * Mask of the key that was used to interrupt the animations.
     * Set this key to 0L to disable interrupts. (Default = 0L)
     */
    private long fireKeyMask;

    /**
     * Keys that have been pressed since the last call to getKeyStates().
     * Cleared by each call to that method.
     */
    private long heldKeys;

    /**
     * Command used to simulate a right soft key press.
     */
    private Command actionCommand;

    /**
     * Backdrop centred behind the dialog text; askOpenUrl and confirmTell fall back to a solid
     * fill when it is null.
     */
    public Image background = null;
    /**
     * Key codes compared in keyToMask: leftSoftKey and selectKeyCode both map to the 0x10000 bit,
     * rightSoftKey and altSelectKeyCode to 0x20000.
     */
    public static int leftSoftKey = -6;
    public static int selectKeyCode = 0;
    public static int rightSoftKey = -7;
    public static int altSelectKeyCode = 0;
    /**
     * Screen size cached by getGraphics() and used for all dialog layout.
     */
    private int screenWidth;
    private int screenHeight;

    private Graphics graphics;

    /**
     * Must be set before any dialog or download runs, since Display.getDisplay(midlet) and
     * midlet.mainCanvas are used to switch screens.
     */
    public static BinLifeMidlet midlet;
    /**
     * Shared number: it titles the TextBox in showPhoneInput, is filled by onPhoneInputDone, and
     * is the destination in sendSms and confirmTell; sendSms overwrites it with the SMS_NUM
     * property.
     */
    public static String phoneNumber = "";
    public static String smsMessage;

    /**
     * Handshake with the phone TextBox: onPhoneInputDone sets textConfirmed only for the YES
     * command and clears textBoxShowing, which confirmTell polls to know when the user has left
     * the box.
     */
    private boolean textConfirmed = false;
    private boolean textBoxShowing;

    /** Creates a new full screen canvas.
     */
    public BinLifeCanvas() {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which the mask
        // bookkeeping depends on.
        super(false);
        setFullScreenMode(true);
        // Backdating by one second makes the first syncFrame see about 1000 ms elapsed, so it
        // yields instead of sleeping.
        lastFrameTime = System.currentTimeMillis() - 1000;
    }

    /**
     * Set the key to interrupt the Animations.
     * Call this method with 0L to blck interraption. (Default = 0)
     * @param key The mask of the key that has to be pressed
     * @param useFireCommand whether to add a command that acts as the right soft key
     */
    public final void setFireKey(long key, boolean useFireCommand) {
        // A mask of 0L turns off the interrupt check in keyPressed.
        fireKeyMask = key;

        if (useFireCommand) {
            // The blank-labelled OK command is turned into a rightSoftKey press by commandAction,
            // so choosing it acts like the right soft key.
            actionCommand = new Command("", Command.OK, 1);
            setCommandListener(this);
            addCommand(actionCommand);
        }
    }

    /**
     * Called when a command-Button is pressed.
     * Invoke the KeyPressed function an pass the respective Key Code.
     *
     * @param action The pressed command.
     * @param subDisplayable The screen that the command belongs to.
     */
    public void commandAction(Command action, Displayable subDisplayable) {
        // Only the fire command is handled; any other command on this canvas is ignored.
        if (action == actionCommand) {
            keyPressed(rightSoftKey);
        }
    }

    public final void showPhoneInput() {
        final BinLifeCanvas canvas = this;
        // The box is titled with the current phoneNumber, starts with "+", accepts up to 256
        // characters, and restricts input to phone-number characters.
        final TextBox inputBox = new TextBox(phoneNumber, "+", 256,
                TextField.PHONENUMBER);

        inputBox.addCommand(new Command(UiUtil.getStringProperty("YES"),
                Command.BACK, 1));
        inputBox.addCommand(new Command(UiUtil.getStringProperty("BACK"),
                Command.OK, 2));

        // Forwards both commands to onPhoneInputDone, which runs on the UI thread while
        // confirmTell keeps polling textBoxShowing.
        inputBox.setCommandListener(new CommandListener() {
            public final void commandAction(final Command command,
                    final Displayable cmdScreen) {
                canvas.onPhoneInputDone(command, cmdScreen);
            }
        });

        Display.getDisplay(midlet).setCurrent(inputBox);

        // Set after the box is shown; confirmTell waits in syncFrame until onPhoneInputDone clears
        // it.
        textBoxShowing = true;
    }

    public final void onPhoneInputDone(Command command, Displayable cmdScreen) {
        // Reset first so a cancel after an earlier confirm does not leave a stale true.
        textConfirmed = false;

        // The "YES" command is registered with the BACK type
        if (command.getCommandType() == Command.BACK) {
            phoneNumber = ((TextBox) cmdScreen).getString();
            textConfirmed = true;
        }

        // Returning to the main canvas happens for either command.
        Display.getDisplay(midlet).setCurrent(midlet.mainCanvas);

        textBoxShowing = false;
    }

    public final void confirmDownload(BitmapFont bitmapFont) {
        String s = UiUtil.getStringProperty("DWNLQ");
        // Wraps the question to the screen width less 10 pixels.
        String[] lines = UiUtil.wrapText(s + "$", bitmapFont, screenWidth - 10);
        // One extra line of height is reserved; e.g. 3 lines, a 12-pixel font and a 208-pixel
        // screen give lineCount 4 and y = (208 - 48) >> 1 = 80, centring the block.
        int lineCount = lines.length + 1;
        int y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
        int yOffset = bitmapFont.getHeight();

        graphics.setClip(0, 0, screenWidth, screenHeight);

        String yes = UiUtil.getStringProperty("YES");
        String no = UiUtil.getStringProperty("NO");

        // The first read also drains presses latched before the dialog, so they act only as the
        // baseline for edge detection.
        int keyStates = getKeyStates();

        do {
            int oldKeyStates = keyStates;

            // Anchor 3 is HCENTER|VCENTER, centring the background.
            graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);

            for (int i = 0; i < lines.length; ++i) {
                // Anchor 17 is HCENTER|TOP, so each line is centred horizontally at its row.
                bitmapFont.drawString(graphics, lines[i], screenWidth / 2, y + i * yOffset,
                        17);
            }

            bitmapFont.drawString(graphics, yes, 1, screenHeight - 1, Graphics.LEFT |
                    Graphics.BOTTOM);
            bitmapFont.drawString(graphics, no, screenWidth - 1, screenHeight - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);

            flushGraphics();
            syncFrame(50);

            keyStates = getKeyStates();

            // Leaves only on a rising edge: the bit must be set now and clear in the previous
            // poll, so a key already down when the dialog opened does not answer it.
            if ((keyStates & 0x20000L) > (oldKeyStates & 0x20000L)
                    || (keyStates & 0x10000L) > (oldKeyStates & 0x10000L)) {
                break;
            }
        } while (true);

        // Right soft key means No; nothing is downloaded.
        if ((keyStates & 0x20000L) == 0x20000L) {
            return;
        }

        // Clears held keys so the Yes press is not seen as down during the wait that may follow.
        keyReleased(0);

        graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
        bitmapFont.drawString(graphics, UiUtil.getStringProperty("DWNLDNG"),
                screenWidth / 2, screenHeight / 2,
                3);

        flushGraphics();

        // downloadScores blocks while the HTTP request runs; the "DWNLDNG" text stays on screen
        // meanwhile.
        if (!downloadScores()) {
            graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
            bitmapFont.drawString(graphics, UiUtil.getStringProperty("ERR"),
                    screenWidth / 2, screenHeight / 2,
                    3);
            bitmapFont.drawString(graphics, UiUtil.getStringProperty("CONT"),
                    screenWidth - 1, screenHeight - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);
            flushGraphics();

            keyStates = getKeyStates();

            // The error screen stays until the right soft key is newly pressed; the left key is
            // ignored here.
            do {
                int oldKeyStates = keyStates;
                syncFrame(50);
                keyStates = getKeyStates();

                if ((keyStates & 0x20000L) > (oldKeyStates & 0x20000L)) {
                    break;
                }
            } while (true);
        }

        keyReleased(0);
        System.gc();
    }

    public Graphics getGraphics() {
        // The only place graphics and the screen size are assigned, so dialogs that draw through
        // them need this called first.
        graphics = super.getGraphics();
        screenWidth = getWidth();
        screenHeight = getHeight();
        return graphics;
    }

    /**
     * Convert the keyCode to the GemeCanvas key masks.
     * @param keyCode the Code of the key that has been pressed.
     * @see #keyPressed
     */
    public final long keyToMask(int keyCode) {
        long mask;

        // Checked in order, so if two of the static codes are equal the earlier branch wins.
        if (keyCode == leftSoftKey || keyCode == selectKeyCode) {
            mask = 0x10000L;
        } else {
            if (keyCode == rightSoftKey || keyCode == altSelectKeyCode) {
                mask = 0x20000L;
            } else {
                // Codes 50, 54, 52, 56 and 53 are the characters '2', '6', '4', '8' and '5' and
                // give the GameCanvas UP, RIGHT, LEFT, DOWN and FIRE pressed bits (0x2, 0x20, 0x4,
                // 0x40, 0x100).
                if (keyCode == 50) {
                    mask = 0x2L;
                } else {
                    if (keyCode == 54) {
                        mask = 0x20L;
                    } else {
                        if (keyCode == 52) {
                            mask = 4L;
                        } else {
                            if (keyCode == 56) {
                                mask = 64L;
                            } else {
                                if (keyCode == 53) {
                                    mask = 256L;
                                } else {
                                    // Other keys use their game action as a bit index; a code with
                                    // no action gives action 0 and mask 1, and is reported as 0 so
                                    // it sets no bit.
                                    mask = 1 << getGameAction(keyCode);
                                    if (mask == 1) {
                                        return 0;
                                    }
                                }

                            }
                        }
                    }
                }
            }
        }
        return mask;
    }

    public int getKeyStates() {
        // The union means a press that was released before this poll still shows once, since
        // keyReleased clears only pendingKeys; clearing heldKeys makes each such press visible to
        // exactly one call.
        long temp = pendingKeys | heldKeys;
        heldKeys = 0;
        // Every bit keyToMask can produce is below 0x40000, so narrowing to int loses nothing.
        return (int) temp;
    }

    public final boolean askOpenUrl(BitmapFont bitmapFont) {
        // Stays false when No is chosen.
        boolean succeeded = false;
        String s = UiUtil.getStringProperty("OS_TEXT");
        String[] lines = UiUtil.wrapText(s + "$", bitmapFont, screenWidth - 10);
        int lineCount = lines.length + 1;
        int y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
        int yOffset = bitmapFont.getHeight();

        String yes = UiUtil.getStringProperty("YES");
        String no = UiUtil.getStringProperty("NO");

        int keyStates = getKeyStates();

        do {
            int oldKeyStates = keyStates;

            // Draws the background when one is set, otherwise fills with a fixed colour.
            if (background != null) {
                graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
            } else {
                graphics.setColor(0xe9ecf9);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            for (int i = 0; i < lines.length; ++i) {
                bitmapFont.drawString(graphics, lines[i], screenWidth / 2, y + i * yOffset,
                        17);
            }

            bitmapFont.drawString(graphics, yes, 1, screenHeight - 1, Graphics.LEFT |
                    Graphics.BOTTOM);
            bitmapFont.drawString(graphics, no, screenWidth - 1, screenHeight - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);

            flushGraphics();
            syncFrame(50);

            keyStates = getKeyStates();

            if ((keyStates & 0x20000L) > (oldKeyStates & 0x20000L)
                    || (keyStates & 0x10000L) > (oldKeyStates & 0x10000L)) {
                break;
            }
        } while (true);

        // Only the left soft key (Yes) opens the URL held in the OS_URL property.
        if ((keyStates & 0x10000L) == 0x10000L) {
            succeeded = openUrl("OS_URL");
        }

        return succeeded;
    }

    public static final boolean openUrl(String keyName) {
        boolean opened = false;
        String url = UiUtil.getStringProperty(keyName);

        // A lookup that returns the key name itself is taken as no URL configured; the method then
        // returns true without calling the platform.
        if (keyName.equals(url)) {
            return true;
        }

        try {
            // The boolean from platformRequest is returned as is; any exception leaves the result
            // false.
            opened = midlet.platformRequest(url);
        } catch (Exception e) {
        }

        return opened;
    }

    public void keyPressed(int code) {
        // Unknown keys give mask 0, which changes nothing below.
        long keyMask = keyToMask(code);

        // Set in both fields: pendingKeys until any release, heldKeys until the next
        // getKeyStates().
        pendingKeys |= keyMask;
        heldKeys |= keyMask;

        if (fireKeyMask != 0L) {
            // Needs an exact match, so the interrupt fires only when the pressed key maps to the
            // same single bit.
            if (keyMask == fireKeyMask) {
                interrupted = true;
            }
        }
    }

    /**
     * @see #keyPressed
     * Called when a key is released from the canvas.
     * Sets {@link #pendingKeys} to 0. But does not change {@link #heldKeys}.
     *
     * @param code Character code of the respective released key.
     */
    public void keyReleased(int code) {
        // Any release clears every held bit, not just the released key's; heldKeys is left so a
        // short press still reaches the next poll.
        pendingKeys = 0;
    }

    public static String readLine(DataInputStream stream) throws Exception {
        StringBuffer line = new StringBuffer();
        byte bite;

        // Reads byte by byte up to a carriage return (13), casting each byte straight to a char.
        do {
            bite = stream.readByte();
            if (bite == 13) {
                break;
            }
            line.append((char) bite);
        } while (true);

        // Drops the byte after the carriage return, expected to be the line feed of a CRLF pair.
        stream.readByte();

        // An empty line returns null, which ends the reading loop in downloadScores; end of stream
        // instead raises an EOFException from readByte.
        return line.length() > 0 ? line.toString() : null;
    }

    public final void sendSms(int highestIndex, BitmapFont bitmapFont) {
        // Returns at once when sending is unsupported or when the SMS_NUM lookup returns the key
        // itself.
        if (!SmsSender.isSupported()) {
            return;
        }

        phoneNumber = UiUtil.getStringProperty("SMS_NUM");

        if (phoneNumber.equals("SMS_NUM")) {
            return;
        }

        String begin = UiUtil.getStringProperty("SMS_PREFIX");
        // With prefix P and index 42 the body is "P42++", and the checksum of that text is then
        // appended to it.
        smsMessage = begin + highestIndex + "++";

        String infoText = null;
        int currentStepIndex = 0;

        smsMessage = smsMessage + Checksum.checksum(smsMessage);

        // Loads its own background instead of using the background field, and falls back to a fill
        // if loading gives null.
        Image bg = UiUtil.loadImage("/MainBG");

        String s = UiUtil.getStringProperty("SMS_TEXT");
        String[] lines = UiUtil.wrapText(s + "$", bitmapFont, screenWidth - 10);
        int lineCount = lines.length + 1;
        int y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
        int yOffset = bitmapFont.getHeight();

        String cont = UiUtil.getStringProperty("CONT");
        String send = UiUtil.getStringProperty("SEND");

        graphics.setClip(0, 0, screenWidth, screenHeight);

        // The outer loop is a small state machine: each pass shows the current text, waits for one
        // new soft key edge, then moves to the next step.
        do {
            int keyStates = getKeyStates();

            do {
                int oldKeyStates = keyStates;

                if (bg != null) {
                    graphics.drawImage(bg, screenWidth >> 1, screenHeight >> 1, 3);
                } else {
                    graphics.setColor(0xe9ecf9);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                }

                for (int i = 0; i < lines.length; ++i) {
                    bitmapFont.drawString(graphics, lines[i], screenWidth / 2, y + i * yOffset,
                            17);
                }

                // The Send label appears only on the first step; later steps offer only Continue
                // on the right soft key.
                if (currentStepIndex == 0) {
                    bitmapFont.drawString(graphics, send, 1, screenHeight - 1,
                            Graphics.LEFT | Graphics.BOTTOM);
                }

                bitmapFont.drawString(graphics, cont, screenWidth - 1, screenHeight - 1,
                        Graphics.RIGHT | Graphics.BOTTOM);

                flushGraphics();
                syncFrame(50);

                keyStates = getKeyStates();

                if ((keyStates & 0x20000L) > (oldKeyStates & 0x20000L)
                        || (keyStates & 0x10000L) > (oldKeyStates & 0x10000L)) {
                    break;
                }
            } while (true);

            // Steps: 0 = ask, 1 = sent, 2 = failed, 3 = leave
            switch (currentStepIndex) {
            case 0:
                // The left soft key sends; the result chooses step 1 or 2 and replaces the text
                // with the SMS_OK or SMS_FAIL message, re-centred.
                if ((keyStates & 0x10000L) == 0x10000L) {
                    if (SmsSender.sendSms(phoneNumber, smsMessage)) {
                        currentStepIndex = 1;
                        infoText = UiUtil.getStringProperty("SMS_OK");
                    } else {
                        currentStepIndex = 2;
                        infoText = UiUtil.getStringProperty("SMS_FAIL");
                    }

                    lines = UiUtil.wrapText(infoText + "$", bitmapFont, screenWidth - 10);
                    lineCount = lines.length + 1;
                    y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
                    System.gc();
                } else if ((keyStates & 0x20000L) == 0x20000L) {
                    currentStepIndex = 3;
                }
                break;

            case 1:
                if ((keyStates & 0x20000L) == 0x20000L) {
                    currentStepIndex = 3;
                }
                break;

            case 2:
                if ((keyStates & 0x20000L) == 0x20000L) {
                    // After a failure the right soft key goes back to the question, so the user
                    // can try again.
                    currentStepIndex = 0;
                    String message = UiUtil.getStringProperty("SMS_TEXT");
                    lines = UiUtil.wrapText(message + "$", bitmapFont, screenWidth - 10);
                    lineCount = lines.length + 1;
                    y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
                    System.gc();
                }
                break;
            }

            // Clears held bits so the next screen's baseline starts empty and the following press
            // shows as a new edge.
            pendingKeys = 0;

            // Step 3 is reached only from step 0 with the right key or from step 1, so after a
            // failed send the loop always passes through the question again before leaving.
            if (currentStepIndex == 3) {
                break;
            }
        } while (true);

        System.gc();
    }

    public final void confirmTell(BitmapFont bitmapFont) {
        String s = UiUtil.getStringProperty("TELL_Q");
        String[] lines = UiUtil.wrapText(s + "$", bitmapFont, screenWidth - 10);
        int lineCount = lines.length + 1;
        int y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
        int yOffset = bitmapFont.getHeight();

        String yes = UiUtil.getStringProperty("YES");
        String no = UiUtil.getStringProperty("NO");

        int keyStates = getKeyStates();

        do {
            int oldKeyStates = keyStates;

            if (background != null) {
                graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
            } else {
                graphics.setColor(0xe9ecf9);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            for (int i = 0; i < lines.length; ++i) {
                bitmapFont.drawString(graphics, lines[i], screenWidth / 2, y + i * yOffset,
                        17);
            }

            bitmapFont.drawString(graphics, yes, 1, screenHeight - 1, Graphics.LEFT |
                    Graphics.BOTTOM);
            bitmapFont.drawString(graphics, no, screenWidth - 1, screenHeight - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);

            flushGraphics();
            syncFrame(50);

            keyStates = getKeyStates();

            if ((keyStates & 0x20000L) > (oldKeyStates & 0x20000L)
                    || (keyStates & 0x10000L) > (oldKeyStates & 0x10000L)) {
                break;
            }
        } while (true);

        // No skips the phone prompt and the send.
        if ((keyStates & 0x20000L) == 0x20000L) {
            return;
        }

        // Switches the display to the TextBox; this thread keeps running below.
        showPhoneInput();

        // Polls every 50 ms until onPhoneInputDone, on the UI thread, clears textBoxShowing; the
        // canvas is not current during this wait.
        do {
            syncFrame(50);
        } while (textBoxShowing);

        // The BACK-labelled command, which has the OK type, cancels here.
        if (!textConfirmed) {
            return;
        }

        // Sends the TELL_TXT text to the entered number and picks SMS_OK or SMS_FAIL from the
        // result.
        String resultText =
                UiUtil.getStringProperty(SmsSender.sendSms(phoneNumber, UiUtil.getStringProperty("TELL_TXT"))
                ? "SMS_OK" : "SMS_FAIL");

        lines = UiUtil.wrapText(resultText + "$", bitmapFont, screenWidth - 10);
        lineCount = lines.length + 1;
        y = (screenHeight - lineCount * bitmapFont.getHeight()) >> 1;
        resultText = null;
        System.gc();

        // Right soft key label; the result screen waits only for that key.
        String cont = UiUtil.getStringProperty("MENU");

        keyStates = getKeyStates();

        do {
            int oldKeyStates = keyStates;

            if (background != null) {
                graphics.drawImage(background, screenWidth >> 1, screenHeight >> 1, 3);
            } else {
                graphics.setColor(0xe9ecf9);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }

            for (int i = 0; i < lines.length; ++i) {
                bitmapFont.drawString(graphics, lines[i], screenWidth / 2, y + i * yOffset,
                        17);
            }

            bitmapFont.drawString(graphics, cont, screenWidth - 1, screenHeight - 1,
                    Graphics.RIGHT | Graphics.BOTTOM);
            flushGraphics();
            syncFrame(50);

            keyStates = getKeyStates();

            if ((keyStates & 0x20000L) > (oldKeyStates & 0x20000L)) {
                break;
            }
        } while (true);

        System.gc();
    }

    public final void removeFireCommand() {
        // Clears the interrupt mask and detaches the command and listener that setFireKey
        // attached.
        fireKeyMask = 0;
        removeCommand(actionCommand);
        setCommandListener(null);
        actionCommand = null;
    }

    private static boolean downloadScores() {
        // Starts from the SCRIPT property URL and appends one name and score pair per stored
        // record.
        String url = UiUtil.getStringProperty("SCRIPT");
        // Each record is 14 bytes: a 7-character name, a space and a 6-digit zero-padded score.
        byte[] record = new byte[14];

        RecordStore store = null;

        try {
            // Opens without creating; a missing store throws and skips straight to the catch,
            // leaving the URL without score pairs.
            store = RecordStore.openRecordStore("HighScores", false);
            for (int i = 0; i < UiUtil.scoreCount; ++i) {
                // Record IDs start at 1, so score i sits in record i + 1.
                store.getRecord(i + 1, record, 0);
                String s = new String(record);
                int val = 0;

                try {
                    // The last 6 characters hold the score; a non-numeric value uploads as 0.
                    val = Integer.parseInt(s.substring(s.length() - 6));
                } catch (NumberFormatException ex) {
                }

                // E.g. record "PLAYER1 001234" at i = 0 appends "&n0=PLAYER1&s0=1234".
                url = url + "&n" + i + "=" + s.substring(0, 7) + "&s" + i +
                        "=" + val;
            }

            store.closeRecordStore();
        } catch (Exception x) {
            try {
                // store may still be null here; the resulting exception is swallowed.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }

        record = null;
        store = null;
        System.gc();

        // Spaces become underscores for the query string; names read back get their underscores
        // turned into spaces again.
        url = url.replace(' ', '_');

        HttpConnection httpConnection = null;
        InputStream inputStream = null;
        DataInputStream dataInputStream = null;

        boolean downloaded = false;

        try {
            // The display is cleared while the connection is opened and set back to the main
            // canvas afterwards, and also in the catch if opening fails.
            Display.getDisplay(midlet).setCurrent(null);
            // The third argument asks Connector for timeout exceptions.
            httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE,
                    true);
            Display.getDisplay(midlet).setCurrent(midlet.mainCanvas);

            httpConnection.setRequestMethod(HttpConnection.POST);
            httpConnection.setRequestProperty("Content-Type", "text/xml");
            httpConnection.setRequestProperty("User-Agent",
                    "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            httpConnection.setRequestProperty("Accept-Language", "en");
            httpConnection.setRequestProperty("Accept-Charset",
                    "utf-8; q=0.8");
            httpConnection.setRequestProperty("Accept", "*/*");
            httpConnection.setRequestProperty("Connection", "close");

            // Opening the input stream sends the request; the response code is read only after
            // that.
            inputStream = httpConnection.openInputStream();

            if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                // Marked as downloaded as soon as the server answers 200, before any line is
                // parsed.
                downloaded = true;

                dataInputStream = new DataInputStream(inputStream);

                String divider = "-*-";
                String name = null;
                int value = 0;
                String leadingZeros = "00000";

                // Old scores are deleted and the store recreated only after a 200 response; on
                // other codes the local store is untouched.
                RecordStore.deleteRecordStore("HighScores");
                store = RecordStore.openRecordStore("HighScores", true);
                int index = 0;

                String line;
                while ((line = readLine(dataInputStream)) != null) {
                    int position = -1;

                    // Each line must be "name-*-score"; lines without the divider are skipped and
                    // do not advance index.
                    if ((position = line.indexOf(divider)) > -1) {
                        try {
                            try {
                                value = Integer.parseInt(line.substring(position +
                                        divider.length(),
                                        line.length()),
                                        10);
                            } catch (NumberFormatException nfe) {
                                // A non-numeric score after the divider becomes 0 rather than
                                // dropping the line.
                                value = 0;
                            }

                            name = line.substring(0, position);

                            // Names are cut to 7 characters to fit the record layout.
                            if (name.length() > 7) {
                                name = name.substring(0, 7);
                            }

                            leadingZeros = "00000";

                            // Pads the score to 6 digits: 345 passes the 10 and 100 checks, giving
                            // "000" and "000345".
                            if (value >= 10) {
                                leadingZeros = "0000";
                            }
                            if (value >= 100) {
                                leadingZeros = "000";
                            }
                            if (value >= 1000) {
                                leadingZeros = "00";
                            }
                            if (value >= 10000) {
                                leadingZeros = "0";
                            }
                            if (value >= 100000) {
                                leadingZeros = "";
                            }

                            line = name.replace('_', ' ') + " " +
                                    leadingZeros + value;
                            // The record and UiUtil.scoreLines[index] get the same text; any
                            // exception in this block drops only the current line.
                            store.addRecord(line.getBytes(), 0, 14);
                            UiUtil.scoreLines[index] = line;

                            index++;
                        } catch (Exception ex) {
                        }
                    }
                }

                // Nulling store keeps the finally block from closing it a second time.
                store.closeRecordStore();
                store = null;
            }
        } catch (Exception ex) {
            // A failure anywhere, including an end of stream from readLine, lands here; downloaded
            // keeps whatever value it already had.
            Display.getDisplay(midlet).setCurrent(midlet.mainCanvas);
        } finally {
            // Each resource is closed in its own try, so a null or already-closed one does not
            // stop the others from closing.
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
            try {
                dataInputStream.close();
                dataInputStream = null;
            } catch (Exception e) {
            }
            try {
                inputStream.close();
                inputStream = null;
            } catch (Exception e) {
            }
            try {
                httpConnection.close();
                httpConnection = null;
            } catch (Exception e) {
            }
        }

        System.gc();

        return downloaded;
    }

    /**
     * Syncs animations by waiting the time difference that this frame needs.
     *
     * @param fpsTime The duration of one frame in milliseconds.
     * @return The time delta between the current and the previous frame in
     * milliseconds.
     */
    public final long syncFrame(int fpsTime) {
        try {
            // Calc time elapsed since the start of this frame
            elapsedMillis = System.currentTimeMillis() - lastFrameTime;

            // While the paused flag is set, keep waiting.
            while (paused) {
                // While paused the loop sleeps in steps of fpsTime and only exits when another
                // thread clears paused.
                Thread.sleep(fpsTime);
            }

            // Sleeps for the remaining time until frameRate is reached
            if (elapsedMillis < fpsTime) {
                // E.g. fpsTime 50 with 30 ms elapsed sleeps 20 ms; with 60 ms elapsed it only
                // yields, so the frame runs late without catching up.
                Thread.sleep(fpsTime - elapsedMillis);
            } else {
                Thread.yield();
            }

            // Calculate the new frame delta and save the current time
            // for the next frame.
            long newTime = System.currentTimeMillis();
            // The delta includes any time spent paused, so a long pause returns a large delta.
            frameDelta = newTime - lastFrameTime;
            lastFrameTime = newTime;
        } catch (Exception e) {
            // Any exception reports a one-second delta and leaves lastFrameTime unchanged.
            frameDelta = 1000;
        }

        // If the elapsed time since the last frame is above 3 seconds,
        // the game was interrupted and keys are lost.
        // In that case clear the pendingKeys.
        if (elapsedMillis > 3000) {
            pendingKeys = 0;
        }

        // Return the frame delta time
        return frameDelta;
    }

    /**
     * Waits for a key to be pressed.
     * @param wait whether to first wait until all keys are released.
     */
    public final void waitForKey(boolean wait) {
        try {
            // Wait until all keys are released, so that old keyPresses
            // are ignored.
            if (wait) {
                // Each poll also drains heldKeys, so this waits until no key is held and none was
                // latched since the previous poll; this wait has no timeout.
                while (getKeyStates() != 0) {
                    Thread.sleep(20);
                }
            }

            // Wait for a key press
            while (getKeyStates() == 0 && !interrupted) {
                // The interrupted flag ends the wait as well as a key; it is never cleared here,
                // so once set every later call returns after the release wait.
                Thread.sleep(20);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Waits for a key to be pressed or the timeout to pass.
     * @param timeout wait at most this amount of time
     * @param wait whether to first wait until all keys are released.
     */
    public final void waitForKeysTimeout(int timeout, boolean wait) {
        // A negative timeout returns at once, even when wait is true.
        if (timeout < 0) {
            return;
        }

        try {
            // Wait until all keys are released, so that old keyPresses
            // are ignored.
            if (wait) {
                while (getKeyStates() != 0) {
                    Thread.sleep(20);
                }
            }

            // Wait for a key press
            for (int time = 0; time < timeout; time += 20) {
                // Steps of 20 ms: a timeout of 100 gives five sleeps, 30 rounds up to two sleeps
                // (40 ms), and 0 skips the loop so only the release wait runs.
                Thread.sleep(20);
                if (getKeyStates() != 0) {
                    return;
                }
                if (interrupted) {
                    return;
                }
            }
        } catch (Exception e) {
        }
    }
}
