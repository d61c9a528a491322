/*
 * Builds a POST getTemplateScript command for several template ids at once. Map accepts only a
 * JSON object as the reply and returns it unchanged.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InvalidClassException;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFGetTemplateScriptCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    private Long[] templateIds;

    public NFGetTemplateScriptCommandV1(NFRequest nfRequest, String url, Object object) {
        super(nfRequest, url, "POST");
        setCommandName(NFRequest.CommandType.getTemplateScript.toString());
        setSessionToken(nfRequest.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.getTemplateScript));
        // object must be a Long[]; a long[] or any other type fails this cast.
        templateIds = (Long [])object;
    }


    @Override
    protected void GettingObservable() {
        ObjectNode objectNode = NaturalFormsApplication.objectMapper.createObjectNode();

        // Add array of template ids
        ArrayNode arrayNode1 = NaturalFormsApplication.objectMapper.createArrayNode();
        // Each element is unboxed to long, so a null entry throws NullPointerException. For {3,5}
        // the body is {"templateIds":[3,5]}, and an empty array sends an empty list.
        for (long id : templateIds) {
            arrayNode1.add(id);
        }
        objectNode.set("templateIds", arrayNode1);
        setBodyObject(objectNode);
    }

    @Override
    protected JsonNode Map(JsonNode object) throws Exception {

        // Any reply that is not an object is rejected with InvalidClassException.
        if (!object.isObject()) {
            throw new InvalidClassException("JsonNode is not an ObjectNode");
        }

        return object;
    }


}
