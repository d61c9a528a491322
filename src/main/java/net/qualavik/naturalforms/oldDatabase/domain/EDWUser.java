/*
 * Maps the EdwUser table: a generated user id and an email, and only the email has a getter.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwUser")
public class EDWUser implements CoreDomain {

	@DatabaseField(generatedId = true)
	public int userId;

	@DatabaseField
	public String email;

	public String getEmail() {
		return email;
	}
}
