package pe.pi.client.small.screen;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's small screen: here the terminal the program runs in, on stdout. The status keeps
 * one value a slot and shows all the slots on one line.
 */
public class SmallScreen {

    private final Map<String, String> status = new LinkedHashMap<>();

    public synchronized void showMessage(String message) {
        System.out.println(message);
    }

    public synchronized void setStatus(String slot, String value) {
        status.put(slot, value);
        StringBuilder line = new StringBuilder("[");
        status.forEach((k, v) -> line.append(' ').append(k).append(':').append(v));
        System.out.println(line.append(" ]"));
    }

    public synchronized void clearScreen() {
        System.out.print("\033[H\033[2J");
        System.out.flush();
    }

    /**
     * Draws the QR code of the text in block characters, light modules as blocks and two rows of
     * modules a line, then the text itself.
     */
    public synchronized void drawQr(String text) {
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0);
            StringBuilder out = new StringBuilder();
            for (int y = 0; y < m.getHeight(); y += 2) {
                for (int x = 0; x < m.getWidth(); x++) {
                    boolean top = !m.get(x, y);
                    boolean bottom = (y + 1 == m.getHeight()) || !m.get(x, y + 1);
                    out.append(top ? (bottom ? '\u2588' : '\u2580') : (bottom ? '\u2584' : ' '));
                }
                out.append('\n');
            }
            System.out.print(out.append(text).append('\n'));
        } catch (WriterException x) {
            showMessage("can't draw QR " + x.getMessage());
        }
    }
}
