package pe.pi.client.small;

import com.phono.srtplight.Log;

import java.util.function.BiFunction;

import pe.pi.sctp4j.sctp.AssociationListener;
import pe.pi.sctp4j.sctp.SCTPStream;
import pe.pi.sctp4j.sctp.SCTPStreamListener;

/**
 * Hands each stream the far side opens to the listener that the fun mapper returns for its label.
 */
public abstract class ApplicationEndpointMaker implements AssociationListener {

    private BiFunction<String, SCTPStream, SCTPStreamListener> fun;

    public void setFunMapper(BiFunction<String, SCTPStream, SCTPStreamListener> mapFun) {
        fun = mapFun;
    }

    @Override
    public void onStream(SCTPStream s) {
        SCTPStreamListener l = (fun == null) ? null : fun.apply(s.getLabel(), s);
        if (l != null) {
            s.setSCTPStreamListener(l);
        } else {
            Log.warn("no endpoint for channel " + s.getLabel());
        }
    }
}
