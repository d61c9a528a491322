/*
 * Sends a POST clientDelta command whose body is a ClientDeltaRequest built from the sync request,
 * and passes the JSON reply back unchanged.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.commands;

import com.fasterxml.jackson.databind.JsonNode;

import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.nfSync.NFSync;
import net.qualavik.naturalforms.nfRequest.nfSync.model.requests.ClientDeltaRequest;

public class NFClientDeltaCommandV1 extends NFJsonResponseCommandJO<JsonNode> {


    /**
     * The object argument is not used. The name, token and version all come from the request and
     * the clientDelta command type.
     */
    public NFClientDeltaCommandV1(NFRequest nfRequest, String url, Object object) {
        super(nfRequest, url, "POST");

        setCommandName(NFRequest.CommandType.clientDelta.toString());
        setSessionToken(nfRequest.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.clientDelta));
    }

    @Override
    protected void GettingObservable() {
        // The cast needs nfRequest to be an NFSync; any other request type throws
        // ClassCastException here.
        setBodyObject(new ClientDeltaRequest((NFSync) nfRequest));
    }

    @Override
    protected JsonNode Map(JsonNode object) throws Exception {
        return object;
    }

}
