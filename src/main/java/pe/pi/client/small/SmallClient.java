package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.io.IOException;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.clients.endpoints.sensor.LedEndPoint;

/**
 * The start: java -jar small-client.jar URL [QRTEXT], with URL the relay's (this device's address
 * is appended) and QRTEXT, ADDRESS:NONCEHEX, that of a device to pair with. Settings as system
 * properties: rdv.prefix (the QR prefix URL), rdv.public, rdv.loglevel, rdv.keystore, rdv.led.
 */
public class SmallClient extends RDVSocket {

    private final JksCertMaker cert;

    public SmallClient(SmallScreen ss, JksCertMaker c) throws IOException {
        super(ss, c);
        cert = c;
    }

    @Override
    public IceConnectJSON mkIce(int mode) {
        return new IceConnectJSON(cert);
    }

    public static void main(String[] args) throws Exception {
        Log.setLevel(Integer.getInteger("rdv.loglevel", Log.getLevel()));
        JksCertMaker cert = new JksCertMaker(System.getProperty("rdv.keystore", "device.jks"));
        SmallClient device = new SmallClient(new SmallScreen(), cert);
        String led = System.getProperty("rdv.led", "led");
        device.setFunMapper((label, stream) -> "led".equals(label) ? new LedEndPoint(led) : null);
        if (args.length > 1) {
            device.connectTo(args[1]);
        }
        device.setPrefixUrl(System.getProperty("rdv.prefix", ""));
        device.makeWs(args[0] + cert.getPrint(false));
        Thread.currentThread().join();
    }
}
