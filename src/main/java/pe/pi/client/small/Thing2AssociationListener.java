package pe.pi.client.small;

import pe.pi.client.base.dataChannel.IceConnectJSON;
import pe.pi.client.small.screen.SmallScreen;
import pe.pi.sctp4j.sctp.Association;

/**
 * Shows the association on the screen's status slot A, marks the device owned once associated,
 * and stops the session when the association is lost.
 */
public class Thing2AssociationListener extends ApplicationEndpointMaker {

    private final SmallScreen screen;
    private final IceConnectJSON ic;

    public Thing2AssociationListener(SmallScreen screen, IceConnectJSON ic) {
        this.screen = screen;
        this.ic = ic;
    }

    @Override
    public void onAssociated(Association a) {
        screen.setStatus("A", "1");
        setOwnedFlag(true);
    }

    @Override
    public void onDisAssociated(Association a) {
        screen.setStatus("A", "0");
        ic.stop();
    }

    protected void setOwnedFlag(boolean owned) {
    }
}
