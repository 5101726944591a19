package pe.pi.client.small;

import com.phono.srtplight.Log;

import pe.pi.client.base.certHolders.JksCertMaker;
import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;
import pe.pi.sctp4j.sctp.AssociationListener;

/**
 * Stand-in for the phone app that pairs with a device and drives it (a host, not rebuilt): the
 * program's own classes in pairing mode against the device's QR text; once associated, it opens
 * a channel with the label, sends the message on it, closes and exits.
 * java -cp small-client.jar pe.pi.client.small.AppStandIn URL QRTEXT LABEL MESSAGE
 */
public class AppStandIn {

    public static void main(String[] args) throws Exception {
        Log.setLevel(Integer.getInteger("rdv.loglevel", Log.getLevel()));
        JksCertMaker cert = new JksCertMaker(System.getProperty("rdv.keystore", "device.jks"));
        SmallScreen screen = new SmallScreen();
        SmallClient app = new SmallClient(screen, cert) {
            @Override
            public AssociationListener mkAssociationListener(IceConnectJSON ic) {
                return new Thing2AssociationListener(screen, ic) {
                    @Override
                    public void onAssociated(Association a) {
                        super.onAssociated(a);
                        try {
                            a.mkStream(args[2]).send(args[3]);
                            ic.stop();
                            System.exit(0);
                        } catch (Exception x) {
                            Log.error("can't send " + x);
                            System.exit(1);
                        }
                    }
                };
            }
        };
        app.connectTo(args[1]);
        app.makeWs(args[0] + cert.getPrint(false));
        Thread.currentThread().join();
    }
}
