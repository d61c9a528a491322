/*
 * Stores a user as an ORMLite row keyed by StringUtil.MD5 of the upper-cased email, together with
 * the template ids assigned to that user. fromJson fills the fields from a JSON node, replaces the
 * user's NFXUserAssignedTemplate rows and stamps the sign-in date, but does not save the user row
 * itself, so the caller must pass it to create or update. validateCredentials looks up the row by
 * the same key built from the entered id and compares the stored password with StringUtil.MD5 of
 * the entered one.
 */
package net.qualavik.naturalforms.database;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;
import java.util.Map;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.StringUtil;

@DatabaseTable(tableName = "NFXUser")
public class NFXUser {
	
	/**
	 * Holds StringUtil.MD5 of the upper-cased email, as set by fromJson, so every lookup must
	 * build the key the same way.
	 */
	@DatabaseField(id = true, unique = true, columnName = "userid")
	private String userid;
	
	/**
	 * Lazy collection of the NFXUserAssignedTemplate rows whose user column points at this user.
	 */
	@ForeignCollectionField(eager = false)
	private ForeignCollection<NFXUserAssignedTemplate> templateIds;
	
	@DatabaseField(columnName = "customerName")
	private String customerName;
	
	@DatabaseField(canBeNull = true, columnName = "lastSignedInDate")
	private Date lastSignedInDate; 
	
	@DatabaseField(columnName = "token")
	private String token;
	
	@DatabaseField(columnName = "firstName")
	private String firstName;
	
	@DatabaseField(columnName = "lastName")
	private String lastName;
	
	@DatabaseField(columnName = "email")
	private String email;
	
	@DatabaseField(columnName = "isActive")
	private boolean isActive;
	
	/**
	 * Holds StringUtil.MD5 of a password, the value validateCredentials compares against.
	 */
	@DatabaseField(columnName = "password")
	private String password;
	
    // Database columns
	public static final String DB_EMAIL = "email";
	public static final String DB_PASSWORD = "password";
	
	// JSON tags
	public static final String JSON_USER = "user";
	public static final String JSON_CUSTOMER_NAME = "customerName";
	public static final String JSON_LAST_NAME = "lastName";
	public static final String JSON_EMAIL = "email";
	public static final String JSON_FIRST_NAME = "firstName";
	public static final String JSON_TEMPLATE_IDS = "templateIds";
	public static final String JSON_TOKEN = "token";
	
	public static boolean validateCredentials(String userId, String password) {
		// Returns false when no user has the derived key or the password values differ; only a
		// match records the logged-in preference as "true".
		boolean ok = true;
		
		NFXUser user = queryForId(StringUtil.MD5(userId.toUpperCase()));
				
		if (user != null) {
			// Do passwords match?
			if (! user.getPassword().equals(StringUtil.MD5(password))) {
				ok = false;
			} else {
				
				// Persist that we have logged in successfully
				SharedPreferenceManager.setPreference(R.string.preference_is_user_logged_in, "true");				
			}
		} else {
			ok = false;
		}	
		return ok;		
	}
	

	/**
	 * Query for a user by its id.
	 * 
	 * @param userId the user id
	 * 						
	 * @return NFXUser the user found, or null if none was found or the query failed
	 */
	public static NFXUser queryForId(String userId) {
		// Query failures are printed and reported as null, the same as an absent user.
		NFXUser u = null;
		try {
			u = NaturalFormsApplication.getHelper().getUserDao().queryForId(userId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return u;
	}
		
	/**
	 * fv maps column names such as DB_EMAIL to values; the result is null if the query throws.
	 */
	public static List<NFXUser> queryForFieldValues(Map<String, Object> fv) {
		
		List<NFXUser> list = null;
		try {
			list = NaturalFormsApplication.getHelper().getUserDao().queryForFieldValues(fv);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	
	public static void update(NFXUser user) {
		try {
			NaturalFormsApplication.getHelper().getUserDao().update(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Create new user record.
	 * 
	 * @param user
	 * 	
	 */
	public static void create(NFXUser user) {
		try {
			NaturalFormsApplication.getHelper().getUserDao().create(user);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public String getUserId() {
		return userid;
	}
	
	public void setUserId(String u) {
		this.userid = u;
	}
	
	public String getCustomerName() {
		return customerName;
	}
	
	public void setCustomerName(String cn) {
		this.customerName = cn;
	}
	
	public String getEmail() {
		if (email != null) {
			// Also writes the lower-cased value back into the field, so a later update stores it
			// that way.
			email = email.toLowerCase();
		}
		return email;
	}
	
	public void setEmail(String e) {
		if (e != null) {
			e = e.toLowerCase();
		}
		this.email = e;
	}

	
	public String getFirstName() {
		return firstName;
	}


	public void setFirstName(String fn) {
		this.firstName = fn;
	}
	
	
	public boolean isActive() {
		return isActive;
	}
	
	
	public void setActive(boolean a) {
		this.isActive = a;
	}
	
	
	public String getLastName() {
		return lastName;
	}
	
	
	public void setLastName(String ln) {
		this.lastName = ln;
	}
	
	
	public Date getLastSignedInDate() {
		return lastSignedInDate;
	}
	
	
	public void setLastSignedInDate(Date d) {
		this.lastSignedInDate = d;
	}
	
	
	public String getToken() {
		return token;
	}
	
	
	public void setToken(String t) {
		this.token = t;
	}


	public String getPassword() {
		return this.password;
	}
	
	public void setPassword(String pw) {
		this.password = pw;
	}
	

	public ForeignCollection<NFXUserAssignedTemplate> getTemplateIds() {
		return this.templateIds;
	}
	
	public void setTemplateIds(ForeignCollection<NFXUserAssignedTemplate> ids) {
		this.templateIds = ids;
	}
	
	/*
	 * Create new User instance from JSON
	 */
	public void fromJson(JsonNode jsonNode) {
		// Any missing key throws inside the try, is logged, and leaves the user partly filled,
		// with the later steps, including the template rows, skipped.
		try 
		{
			JsonNode userJO = jsonNode.get(JSON_USER);

			// Set new user properties
			this.setCustomerName(userJO.get(JSON_CUSTOMER_NAME).textValue());
			this.setLastName(userJO.get(JSON_LAST_NAME).textValue());
			// The id must be set before the template rows below, since each row copies it.
			this.setUserId(StringUtil.MD5(userJO.get(JSON_EMAIL).textValue().toUpperCase()));
			this.setFirstName(userJO.get(JSON_FIRST_NAME).textValue());
			this.setEmail(userJO.get(JSON_EMAIL).textValue());
			this.setToken(jsonNode.get(JSON_TOKEN).textValue());
			// The stored password comes from NaturalFormsApplication.getPassword(), not from the
			// JSON.
			this.setPassword(StringUtil.MD5(NaturalFormsApplication.getPassword()));
			this.setLastSignedInDate(new Date());
			this.setActive(true);

			// Unassign any previously assigned templates
			if (this.getTemplateIds() != null) {
				// On a freshly constructed user this collection is null and the deletion step is
				// skipped.
				for (NFXUserAssignedTemplate t : this.getTemplateIds()) {
					NFXUserAssignedTemplate.delete(t);
				}
			}
			
			// Save the new assigned templates
			ArrayNode templateIdsJA = (ArrayNode)userJO.get(JSON_TEMPLATE_IDS);
			
			// One row is created per id, so templateIds [4, 9] writes two rows, each pointing at
			// this user.
			for (int l=0;l<templateIdsJA.size();l++) {
				
				long templateId = templateIdsJA.get(l).longValue();
				
				NFXUserAssignedTemplate ut = new NFXUserAssignedTemplate();
				
				ut.setTemplateId(templateId);
				ut.setUserid(this.getUserId());
				ut.setUser(this);
				NFXUserAssignedTemplate.create(ut);
			}
		} catch (Exception e) {
			Log.e(this.getClass().getName() + ".fromJson","Error = " + e.getMessage());
			e.printStackTrace();
		}
	}
}
