/*
 * Builds a POST getTemplate command for a single template id, sent inside a one-element array. Map
 * accepts only a JSON object as the reply and returns it unchanged.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InvalidClassException;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFGetTemplateCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    private Long templateId;

    public NFGetTemplateCommandV1(NFRequest nfRequest, String url, Object object) {
        super(nfRequest, url, "POST");
        setCommandName(NFRequest.CommandType.getTemplate.toString());
        setSessionToken(nfRequest.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.getTemplate));
        // object must be a Long, or this cast throws ClassCastException.
        templateId = (Long)object;
    }

    @Override
    protected void GettingObservable() {

        ObjectNode objectNode = NaturalFormsApplication.objectMapper.createObjectNode();

        // Add array with the single template id
        ArrayNode arrayNode = NaturalFormsApplication.objectMapper.createArrayNode();
        // The id is wrapped in an array even though this command carries just one. For id 7 the
        // body is {"templateIds":[7]}.
        arrayNode.add(templateId);
        objectNode.set("templateIds", arrayNode);

        setBodyObject(objectNode);
    }

    @Override
    protected JsonNode Map(JsonNode object) throws Exception {

        // Any reply that is not an object is rejected with InvalidClassException before it reaches
        // subscribers.
        if (!object.isObject()) {
            throw new InvalidClassException("JsonNode is not an ObjectNode");
        }

        return object;
    }


}
