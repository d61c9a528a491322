/*
 * Keeps one running count per template in its own table, stored as a row that points to its
 * template. Callers build an instance with an id and template they choose, insert it once with
 * create and save later count changes with update. Database errors are printed and swallowed, so
 * callers are not told about failures.
 */
package net.qualavik.naturalforms.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "NFXTemplateCounter")
public class NFXTemplateCounter {

    /**
     * Matches the foreign column name of the template field, for use in queries by template.
     */
    public static final String DB_TEMPLATE_ID = "template_id";

    /**
     * Not generated by the database, so it must be set before create.
     */
    @DatabaseField(id = true, columnName = "templateCounterId")
    private Long templateCounterId;

    /**
     * Starts at zero for a new counter until a caller sets a value.
     */
    @DatabaseField(columnName = "lastCount")
    private Integer lastCount = 0;

    /**
     * Must be set before create, because the column cannot be null.
     */
    @DatabaseField(columnName = "template_id", canBeNull = false, foreign = true)
    private NFXTemplate template;

    public static void create(NFXTemplateCounter templateCounter) {
        try {
            NaturalFormsApplication.getHelper().getTemplateCounterDao().create(templateCounter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the row that has the same id; it does not insert when no such row exists.
     */
    public static void update(NFXTemplateCounter templateCounter) {
        try {
            NaturalFormsApplication.getHelper().getTemplateCounterDao().update(templateCounter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Long getTemplateCounterId() {
        return templateCounterId;
    }

    public void setTemplateCounterId(Long templateCounterId) {
        this.templateCounterId = templateCounterId;
    }

    public Integer getLastCount() {
        return lastCount;
    }

    public void setLastCount(Integer lastCount) {
        this.lastCount = lastCount;
    }

    public NFXTemplate getTemplate() {
        return template;
    }

    public void setTemplate(NFXTemplate template) {
        this.template = template;
    }
}
