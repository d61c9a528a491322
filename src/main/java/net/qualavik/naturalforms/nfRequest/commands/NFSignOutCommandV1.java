/*
 * Signs out by sending a POST that carries the current session token and an empty plain-text body,
 * and passes the JSON reply through unchanged.
 */
package net.qualavik.naturalforms.nfRequest.commands;

import com.fasterxml.jackson.databind.JsonNode;

import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFSignOutCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    public NFSignOutCommandV1(NFRequest nfRequest, String endpoint, Object obj) {
        super(nfRequest, endpoint, "POST");
        setCommandName(NFRequest.CommandType.signOut.toString());
        // The token is read once, at construction, so a token set later on the request is not
        // sent.
        setSessionToken(nfRequest.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.signOut));
    }

    @Override
    protected void GettingObservable() {
        super.setBodyString("");
        super.setContentType("text/plain");
    }

    @Override
    protected JsonNode Map(JsonNode response) throws Exception {
        return response;
    }

}
