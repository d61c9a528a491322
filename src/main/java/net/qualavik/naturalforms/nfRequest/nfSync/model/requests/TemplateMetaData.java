/*
 * Identifies a template by id for the sync request and carries two hashes for it, one for the
 * template and one for its configuration. templateId is a boxed Long, so it stays null until it is
 * set.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.model.requests;

public class TemplateMetaData {
    private Long templateId;
    private String templateHash;
    private String configurationHash;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateHash() {
        return templateHash;
    }

    public void setTemplateHash(String templateHash) {
        this.templateHash = templateHash;
    }

    public String getConfigurationHash() {
        return configurationHash;
    }

    public void setConfigurationHash(String configurationHash) {
        this.configurationHash = configurationHash;
    }
}
