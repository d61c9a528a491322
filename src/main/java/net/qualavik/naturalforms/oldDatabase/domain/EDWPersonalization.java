/*
 * ORMLite mapping of the EdwPersonalization table, with the same company detail and logo columns
 * that NFXPersonalization stores. Here they are public fields with getters only. No columnName is
 * given, so each column takes its field's name, and renaming a field changes the column it maps
 * to, which existing tables would no longer match.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwPersonalization")
public class EDWPersonalization implements CoreDomain {

	/**
	 * Generated by ORMLite on insert; the class offers no getter for it.
	 */
	@DatabaseField(generatedId = true)
	public int personalizationId;

	@DatabaseField
	public String companyName;

	@DatabaseField
	public String address1;

	@DatabaseField
	public String address2;

	@DatabaseField
	public String city;

	@DatabaseField
	public String state;

	@DatabaseField
	public String zipcode;

	@DatabaseField
	public String phone;

	@DatabaseField
	public String fax;

	@DatabaseField
	public String email;

	@DatabaseField
	public String website;

	@DatabaseField
	public String logo;

	@DatabaseField
	public int logoWidth;

	@DatabaseField
	public int logoHeight;

	public String getCompanyName() {
		return companyName;
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getPhone() {
		return phone;
	}

	public String getFax() {
		return fax;
	}

	public String getEmail() {
		return email;
	}

	public String getWebsite() {
		return website;
	}

	public String getLogo() {
		return logo;
	}

	public int getLogoWidth() {
		return logoWidth;
	}

	public int getLogoHeight() {
		return logoHeight;
	}
}
