package net.qualavik.naturalforms.nfRequest.nfSubmit.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An entry of checkMissingAttachments' "missingAttachments": the hex MD5 of a file the server lacks. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentEntry {
    private String hash;

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
