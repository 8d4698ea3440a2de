/**
 * Constants of the 320 by 240 screen and of the frame timing. Counts of frames assume the
 * FRAME_RATE frames per second that GameBase's loop keeps.
 */
public interface Callback {

    /**
     * Frames per second of the loop. 16 frames give a frame of 62 ms.
     */
    int FRAME_RATE = 16;

    /**
     * Screen width. Message texts wrap 40 pixels narrower, leaving a 20-pixel margin each side.
     */
    int SCREEN_WIDTH = 320;

    /**
     * Left edge of the message box, which spans the whole screen width.
     */
    int messageBoxLeft = 0;

    /**
     * Vertical centre of the screen, where the message box is centred.
     */
    int viewCenterY = 120;

    /**
     * Width of the text box of the about screen; it is centred at (320 - width) / 2.
     */
    int panelWidth = 280;

    /**
     * Height of the text box of the about screen: nine rows of 18 pixels from y 50.
     */
    int panelHeight = 162;

    /**
     * Frames of one blink cycle of the map's character marker.
     */
    int BLINK_PERIOD = 8;

    /**
     * Alpha change per frame of a fade, so a full fade takes 8 frames.
     */
    int FADE_STEP = 32;

    /**
     * Frames a message or a flashing hint stays up: 4 seconds; a message shows no text in its
     * first 21 frames.
     */
    int MESSAGE_TIME = 4 * FRAME_RATE;

    /**
     * Frames over which a bonus is counted into the money.
     */
    int BONUS_STEPS = 10;

    /**
     * Start value of the aiming round's clock, which drops by one each frame; it is shown as
     * value / TIME_DIVISOR, a colon and the low two digits.
     */
    int START_TIME = 200;

    /**
     * Divides the clock value down to the part shown before the colon.
     */
    int TIME_DIVISOR = 100;
}
