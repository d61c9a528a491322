/*
 * Fetches server details with a GET that sends no session token and uses the X-NFS-ShowCommands
 * header to ask for the command list. When the reply contains commands, they are saved to shared
 * preferences as JSON text along with the command hash. The reply itself is returned unchanged.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.commands;

import com.fasterxml.jackson.databind.JsonNode;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class NFGetServerDetailsCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    public NFGetServerDetailsCommandV1(NFRequest nfRequest, String url, Object object) {
        super(nfRequest, url, "GET");
        setCommandName(NFRequest.CommandType.getServerDetails.toString());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.getServerDetails));
        setHeader("X-NFS-ShowCommands", "true");

    }

    @Override
    protected JsonNode Map(JsonNode object) throws Exception {

        // Check to see if we are getting new commands from the server
        if (object.has("commands")) {
            JsonNode commands = object.get("commands");
            // Stored as a serialized string, so anyone reading this preference must parse it back
            // into JSON.
            SharedPreferenceManager.setPreference(net.qualavik.naturalforms.R.string.preference_commands, (NaturalFormsApplication.objectMapper.writeValueAsString(commands)));

            // The hash is saved only when commands are also present. If commands arrive without a
            // hash, the previously stored hash stays, and a non-string hash is stored as null by
            // textValue.
            if (object.has("commandHash")) {
                SharedPreferenceManager.setPreference(net.qualavik.naturalforms.R.string.preference_command_hash, object.get("commandHash").textValue());
            }
        }
        return object;
    }

}
