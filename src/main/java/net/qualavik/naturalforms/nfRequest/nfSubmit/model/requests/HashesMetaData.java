/*
 * Pairs a content type with a hash string for the submit request; a plain bean that checks neither
 * value.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests;

public class HashesMetaData {
    private String contentType;
    private String hash;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
