package net.qualavik.naturalforms.nfRequest.nfSync.model.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the clientDelta "script": what to do (actionType add/update/delete/interfaceupdate)
 * with which object (objectType FormTemplate/FormTemplateScript/DataSource/Api, objectId a number for
 * templates, a name otherwise), with the entry's parameters (templateHash, pdfHash, ...).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptEntry {
    private String objectType;
    private String actionType;
    private Object objectId;
    private Map<String, Object> parameters = new HashMap<>();

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public Object getObjectId() {
        return objectId;
    }

    public void setObjectId(Object objectId) {
        this.objectId = objectId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters != null ? parameters : new HashMap<String, Object>();
    }

    @Override
    public String toString() {
        return "ScriptEntry{objectType=" + objectType + ", actionType=" + actionType
                + ", objectId=" + objectId + ", parameters=" + parameters + "}";
    }
}
