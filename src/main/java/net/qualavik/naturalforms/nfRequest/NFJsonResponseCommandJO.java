/*
 * Base for commands whose server replies wrap their payload in a JSON envelope with responseCode
 * and response fields. It requests the JSON content path and parses a 200 HTTP response into a
 * tree. It raises the envelope's message when responseCode is not 200, passes any commandHash
 * header to sync requests, and hands the inner response node to the subclass's Map.
 */
package net.qualavik.naturalforms.nfRequest;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.HttpURLConnection;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.nfSync.NFSync;

import okhttp3.Response;

public abstract class NFJsonResponseCommandJO<T> extends NFCommands<T> {
    public NFJsonResponseCommandJO(final NFRequest nfRequestIn, final String baseUrlIn, final String methodIn) {
        super(nfRequestIn, baseUrlIn, methodIn);

        // Adds the content path segment after the version in every URL this command builds.
        setContentPath(NFRequest.ContentPathType.JSON);
    }

    /**
     * Receives the inner response node, not the root.
     */
    protected abstract T Map(final JsonNode responseNode) throws Exception;

    @Override
    protected T Map(final Response response) throws Exception
    {
        String responseString = response.body().string();

        JsonNode rootNode = NaturalFormsApplication.objectMapper.readTree(responseString);
        JsonNode responseNode = rootNode.get("response");
        // The envelope's own code is checked even though the HTTP status was 200. If that code is
        // not 200 but response has no message, nothing is thrown and mapping continues.
        if (rootNode.get("responseCode").intValue() != HttpURLConnection.HTTP_OK) {
            if(isDebug()) {
                nfRequest.logFlow("NFJsonResponseCommand.Map responseString=" + responseString, null);
            }

            if (responseNode.has("message")) {
                String message = responseNode.get("message").textValue();
                nfRequest.setError(message);
                // The exception reaches the subscriber through GetObservable's catch, which also
                // records it as this command's exception.
                throw new Exception(message);
            }
        }

        // Only NFSync requests store the hash; other request types ignore the header.
        String commandHash = response.header("commandHash", null);
        if (commandHash != null && nfRequest instanceof NFSync) {
            nfRequest.logFlow("NFJsonResponseCommand.Map commandHash=" + commandHash, null);
            NFSync nfSync = (NFSync) nfRequest;
            nfSync.setCommandHash(commandHash);
        }

        return Map(responseNode);
    }
}
