/*
 * Holds one stored API's entry in the device inventory of a client delta request: its name, its
 * script hash and its interface hash, which stays null when the stored API has none.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.model.requests;

public class ApiMetaData {
    private String scriptHash;
    private String interfaceHash;
    private String name;

    public String getScriptHash() {
        return scriptHash;
    }

    public void setScriptHash(String hash) {
        this.scriptHash = hash;
    }

    public String getInterfaceHash() {
        return interfaceHash;
    }

    public void setInterfaceHash(String hash) {
        this.interfaceHash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
