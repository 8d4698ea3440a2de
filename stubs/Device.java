import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the game's link to an online games portal, which lies outside this program and
 * cannot be had. It has no network; its own portal screen is always there, so the menu and the
 * end of the game offer it. That screen shows the title it was given and hands back when the player
 * leaves it with the back key.
 */
final class Device {

    /**
     * Code in handleKey of the right soft key, which leaves the portal screen.
     */
    private static final int KEY_BACK = 26;

    private static String title = "";
    private static int width = 320;
    private static int height = 240;
    private static boolean suspended;
    private static String text = "";

    static void init(String title, String version, int width, int height) {
        Device.title = title;
        Device.width = width;
        Device.height = height;
    }

    static void setSuspended(boolean suspended) {
        Device.suspended = suspended;
    }

    static boolean isPaused() {
        return suspended;
    }

    static boolean isConnected() {
        return true;
    }

    /**
     * The portal is there, so after the credits the game asks to visit it.
     */
    static boolean hasPortal() {
        return true;
    }

    /**
     * Opens the portal screen with the given text under the title.
     */
    static void show(String text, int page) {
        Device.text = text == null ? "" : text;
    }

    /**
     * Goes back to the portal screen as it was left.
     */
    static void resume() {
    }

    /**
     * Returns true once the player leaves the portal screen.
     */
    static boolean handleKey(int key) {
        return key == KEY_BACK;
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        int lineHeight = g.getFont().getHeight();
        int y = height / 2 - lineHeight;
        g.drawString(title, width / 2, y, Graphics.TOP | Graphics.HCENTER);
        g.drawString(text, width / 2, y + lineHeight, Graphics.TOP | Graphics.HCENTER);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
