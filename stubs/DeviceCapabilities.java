/*
 * A plain stand-in for the promotion component that the game bundles; it shows no promotion.
 * It offers the two extra main-menu rows, so the game's own screens for them run, and its
 * prompt is a plain screen with a title that ends on select or back.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class DeviceCapabilities {

    // the screen size given at boot and the title of the open prompt
    private static int width;
    private static int height;
    private static String title;

    /** Set-up at boot: keeps the screen size. */
    static void drawScreen(Object midlet, Object display, int width, int height) {
        DeviceCapabilities.width = width;
        DeviceCapabilities.height = height;
    }

    /** Offers the first extra main-menu row. */
    static boolean hasExtraMode() {
        return true;
    }

    /** Offers the second extra main-menu row. */
    static boolean hasSecondExtraMode() {
        return true;
    }

    /** No markers beside the extra rows. */
    static boolean hasChoice() {
        return false;
    }

    static void drawPicture(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    static void drawPictureAlt(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    /** Opens the prompt with a title. */
    static void startPrompt(String title, int mode) {
        DeviceCapabilities.title = title;
    }

    static void startAltPrompt(String title, int mode) {
        DeviceCapabilities.title = title;
    }

    /** Paints the prompt: a white screen with the title in black, top centre. */
    static void attach(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, width, height);
        g.setColor(0x000000);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, width / 2, 4, Graphics.TOP | Graphics.HCENTER);
    }

    /** One action a frame; true (the prompt ends) on 25 (select) or 26 (back). */
    static boolean handleInput(byte action) {
        return action == 25 || action == 26;
    }
}
