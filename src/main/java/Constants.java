/**
 * Values shared by BallBoard, GameScreen and MainCanvas.
 */
public interface Constants {

    /**
     * Update ticks (50 ms each) that each of a ball's 18 animation frames lasts:
     * 0 resting (in the colour-changing mode, how long it keeps a colour),
     * 1-2 part of a forming line, 3 small coming ball, 4-8 growing or vanishing,
     * 9-17 the selected ball's bounce.
     */
    public static final int[] FRAME_DELAYS = {10, 4, 4, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};

    /** The menu area {x, y, width, height}; runMainMenu sets y and height from the background. */
    public static final int[] MENU_BOUNDS = {10, 0, 220, 0};
}
