package pe.pi.clients.endpoints.sensor;

import com.phono.srtplight.Log;

import java.io.FileWriter;
import java.io.IOException;

import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * An LED, through its brightness file: each message on its data channel sets it, "1" on and
 * anything else off.
 */
public class LedEndPoint implements SCTPStreamListener {

    private final String path;

    public LedEndPoint(String path) {
        this.path = path;
    }

    /** Writes 1 or 0 to the file at path. */
    public static void writeValue(String path, boolean on) {
        try (FileWriter w = new FileWriter(path)) {
            w.write(on ? "1" : "0");
        } catch (IOException x) {
            Log.error("can't write " + path + " " + x.getMessage());
        }
    }

    @Override
    public void onMessage(SCTPStream s, String message) {
        writeValue(path, "1".equals(message.trim()));
    }
}
