/*
 * Builds a POST getApi command that asks the server for the APIs named in a string array, tagged
 * with the Android platform. The body is built in GettingObservable, and Map accepts only a JSON
 * object as the reply.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.commands;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.InvalidClassException;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFGetApiCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    private String[] names;

    public NFGetApiCommandV1(NFRequest nfRequest, String url, Object object) {
        super(nfRequest, url, "POST");
        setCommandName(NFRequest.CommandType.getApi.toString());
        setSessionToken(nfRequest.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.getApi));
        // object must be a String[], or this cast throws ClassCastException. A null array makes
        // the loop in GettingObservable throw.
        names = (String[]) object;
    }


    @Override
    protected void GettingObservable() {
        ObjectNode objectNode = NaturalFormsApplication.objectMapper.createObjectNode();

        // Add array of names
        ArrayNode arrayNode1 = NaturalFormsApplication.objectMapper.createArrayNode();
        for (String name : names) {
            arrayNode1.add(name);
        }
        // textNode only creates a new text node and does not add it to arrayNode1. For names
        // {"a","b"} the body is {"platformName":"Android","apiNames":["a","b"]}.
        objectNode.set("platformName", arrayNode1.textNode("Android"));
        objectNode.set("apiNames", arrayNode1);

        setBodyObject(objectNode);
    }

    @Override
    protected JsonNode Map(JsonNode object) throws Exception {

        // Any reply that is not an object, such as an array or a text node, is rejected with
        // InvalidClassException. Objects pass through unchanged.
        if (!object.isObject()) {
            throw new InvalidClassException("JsonNode is not an ObjectNode");
        }

        return object;
    }


}
