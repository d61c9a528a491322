/*
 * Submits the listed documents as one POST command whose body is the document collection built by
 * SubmitRequest. It then passes the response's results node to NFSubmitResponseHtml, along with
 * the same document ids and the owner's background mode. The owner is cast to NFSubmit in the
 * constructor, so any other NFRequest type fails there.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit.commands;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmitResponseHtml;
import net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests.SubmitRequest;

public class NFSubmitDocumentCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    private NFSubmit nfSubmit;
    private List<Integer> documentList;

    public NFSubmitDocumentCommandV1(NFRequest nfRequestOwner, String path, List<Integer> docList) {
        super(nfRequestOwner, path, "POST");

        nfSubmit = (NFSubmit) nfRequestOwner;

        setCommandName(NFRequest.CommandType.submitDocument.toString());
        setSessionToken(nfRequestOwner.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.submitDocument));

        documentList = docList;
    }

    @Override
    protected void GettingObservable() {
        setBodyObject(new SubmitRequest(nfSubmit,documentList).getDocuments());
    }

    @Override
    protected JsonNode Map(JsonNode rootNode) throws Exception {

        // Jackson's get returns null when the response has no "results" field, and that null is
        // passed on as is.
        JsonNode resultJO = rootNode.get("results");

        NFSubmitResponseHtml.createHtmlResponse(nfSubmit, resultJO, documentList,nfSubmit.getBackgroundMode());
        nfSubmit.logFlow("NFSubmitDocumentCommandV1.Map resultJO", null);

        return rootNode;
    }
}
