/*
 * Names a data source and carries its hash for the sync request; a plain bean with no validation.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.model.requests;

public class DataSourceMetaData {
    private String name;
    private String hash;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
