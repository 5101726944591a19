package pe.pi.client.base.dataChannel;

import javax.json.JsonObject;

/**
 * Sends this side's ICE candidates to the far side.
 */
public interface CandidateSender {

    void sendCandidate(JsonObject candidate);
}
