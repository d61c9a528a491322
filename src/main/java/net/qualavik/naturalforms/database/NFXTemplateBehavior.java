/*
 * Maps a template's behavior script and its JSON definition to a database row that is linked to
 * its template. fromJson fills an instance from a server node, splitting the script out from the
 * remaining definition, and create then attaches the parent template and inserts the row. The
 * behavior's id is the template's id, so create can look the template up by that id, giving at
 * most one behavior per template.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "NFXTemplateBehavior")
public class NFXTemplateBehavior {

    public static final String JSON_TEMPLATE_ID = "templateId";
    public static final String JSON_SCRIPT = "script";


    /**
     * Not generated: fromJson sets it from the node's templateId, so it always equals the parent
     * template's id.
     */
    @DatabaseField(id = true, columnName = "templateBehaviorId")
    private Long templateBehaviorId;

    @DatabaseField(columnName = "script")
    private String script;

    /**
     * Stores the behavior JSON as text, without the script field.
     */
    @DatabaseField(columnName = "definition")
    private String definition;

    /**
     * Must not be null, so create looks up and sets the template before inserting.
     */
    @DatabaseField(columnName = "template_id", canBeNull = false, foreign = true)
    private NFXTemplate template;

    public static void create(NFXTemplateBehavior templateBehavior) {

        try {
            // Uses the behavior id as the template id. If no such template is found, the template
            // stays null and the insert fails on the non-null column; the failure is printed and
            // swallowed.
            templateBehavior.setTemplate(NFXTemplate.queryForId(templateBehavior.getTemplateBehaviorId()));
            NaturalFormsApplication.getHelper().getTemplateBehaviorDao().create(templateBehavior);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void delete(NFXTemplateBehavior templateBehavior) {
        try {
            NaturalFormsApplication.getHelper().getTemplateBehaviorDao().delete(templateBehavior);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteById(Long templateBehaviorId) {
        try {
            NaturalFormsApplication.getHelper().getTemplateBehaviorDao().deleteById(templateBehaviorId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getTemplateBehaviorId() {
        return templateBehaviorId;
    }

    public void setTemplateBehaviorId(Long templateBehaviorId) {
        this.templateBehaviorId = templateBehaviorId;
    }

    /**
     * Parses the stored text again on each call; returns null when parsing fails or the text is
     * not a JSON object.
     */
    public ObjectNode getDefinition() {
        ObjectNode json = null;
        try {
            json = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(definition);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setDefinition(JsonNode json) {
        if (json != null)
            this.definition = json.toString();
        else
            this.definition = null;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public NFXTemplate getTemplate() {
        return template;
    }

    public void setTemplate(NFXTemplate template) {
        this.template = template;
    }

    /**
     * Expects templateId and script to be present; a missing key makes get return null and this
     * throws.
     */
    public void fromJson(ObjectNode templateBehaviorNode) {
        this.setTemplateBehaviorId(templateBehaviorNode.get(JSON_TEMPLATE_ID).longValue());
        this.setScript(templateBehaviorNode.get(JSON_SCRIPT).textValue());

        // Removes script from the caller's node itself, so that node no longer has it after this
        // call, and the stored definition does not repeat the script.
        templateBehaviorNode.remove(JSON_SCRIPT);
        this.setDefinition(templateBehaviorNode);
    }
}
