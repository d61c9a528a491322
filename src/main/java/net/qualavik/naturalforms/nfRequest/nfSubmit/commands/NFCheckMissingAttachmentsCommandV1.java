/*
 * Builds a POST command whose JSON body lists the hashes of the given documents' image
 * attachments, and returns the parsed response root unchanged. The constructor sets the command
 * name, session token, version and JSON content path from the owning request. The body is built
 * only in GettingObservable, which casts the owner to NFSubmit, so the owner must be one.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit.commands;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;
import net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests.CheckMissingAttachmentsRequest;

/** <pre>
 * Make request to see which attachments are missing and need to be submitted.
 * </pre>
 */
public class NFCheckMissingAttachmentsCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    private List<Integer> documentList;

    public NFCheckMissingAttachmentsCommandV1(NFRequest nfRequestOwner, String path, List<Integer> docList) {
        super(nfRequestOwner, path, "POST");

        setCommandName(NFRequest.CommandType.checkMissingAttachments.toString());
        setSessionToken(nfRequestOwner.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.checkMissingAttachments));
        setContentPath(NFRequest.ContentPathType.JSON);
        documentList = docList;
    }

    @Override
    protected void GettingObservable() {

        // Building this request also stores the hex-hash-to-attachment-id map on the owner as a
        // side effect.
        setBodyObject(new CheckMissingAttachmentsRequest((NFSubmit)nfRequest,documentList));
    }

    @Override
    protected JsonNode Map(JsonNode rootNode) throws Exception {
        return rootNode;
    }

}
