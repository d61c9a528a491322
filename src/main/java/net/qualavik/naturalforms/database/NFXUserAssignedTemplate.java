/*
 * Links one user to one assigned template id as an ORMLite row, created and deleted by
 * NFXUser.fromJson through the static helpers here.
 */
package net.qualavik.naturalforms.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName = "NFXUserAssignedTemplate")
public class NFXUserAssignedTemplate {

	/**
	 * Must be set before create since the column rejects null; userid below repeats the same
	 * user's id as a plain column.
	 */
	@DatabaseField(canBeNull = false, foreign = true, columnName = "user_id")
	private NFXUser user;	
	
	// one row for each user a template is assigned to
	@DatabaseField(generatedId = true, columnName = "id")
	private Long id;

	@DatabaseField(columnName = "templateId")
	private Long templateId;
	
	@DatabaseField(columnName = "userid")
	private String userid;
	
	public static final String DB_USER_ID = "user_id";
	
	/**
	 * Create new user assigned template record.
	 */
	public static void create(NFXUserAssignedTemplate ut) {
		// Failures are printed and swallowed, as in delete below.
		try {
			NaturalFormsApplication.getHelper().getUserAssignedTemplateDao().create(ut);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static void delete(NFXUserAssignedTemplate ut) {
		try {
			NaturalFormsApplication.getHelper().getUserAssignedTemplateDao().delete(ut);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	
	public Long getTemplateId() {
		return this.templateId;
	}
	
	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}
	
	
	public String getUserid() {
		return userid;
	}
	
	public void setUserid(String userid) {
		this.userid = userid;
	}


	public NFXUser getUser() {
		return user;
	}
	
	public void setUser(NFXUser u) {
		this.user = u;
	}
}
