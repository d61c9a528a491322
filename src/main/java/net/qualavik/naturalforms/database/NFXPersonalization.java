/*
 * Stores and loads the personalization record: company contact details plus a logo kept as a
 * Base64 string with its width and height, saved through the application's ORMLite DAO.
 * createPersonalization and updatePersonalizationImageData both load the first row with
 * getPersonalizationValues, make a new object only when the table is empty, set just their own
 * group of fields and pass the object to save, which inserts or updates. Because each writer
 * reuses the loaded object, text details and logo can be saved in either order without erasing
 * each other. toJson flattens a loaded row into a Jackson ObjectNode.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;

/**
 * The company details (and logo) that personalize documents: one row per user database.
 * Shown in the personalization popup, pushed to the form page and printed into PDFs.
 */
@DatabaseTable(tableName = "NFXPersonalization")
public class NFXPersonalization {
    /**
     * ORMLite fills this in on create. It stays null on a new object until the insert runs, and
     * update uses it to find the row to rewrite.
     */
    @DatabaseField(generatedId = true, columnName = "personalizationId")
    private Integer personalizationId;
    @DatabaseField(columnName = "companyName")
    private String companyName;
    @DatabaseField(columnName = "address1")
    private String address1;
    @DatabaseField(columnName = "address2")
    private String address2;
    @DatabaseField(columnName = "city")
    private String city;
    @DatabaseField(columnName = "state")
    private String state;
    @DatabaseField(columnName = "zipcode")
    private String zipcode;
    @DatabaseField(columnName = "phone")
    private String phone;
    @DatabaseField(columnName = "fax")
    private String fax;
    @DatabaseField(columnName = "email")
    private String email;
    @DatabaseField(columnName = "website")
    private String website;
    /** Base64 of the logo image. */
    @DatabaseField(columnName = "logo")
    private String logo;
    /**
     * Width as passed to updatePersonalizationImageData. It is a primitive int, so it reads 0
     * rather than null when no logo was ever stored or after deletePersonalizationImageData.
     */
    @DatabaseField(columnName = "logoWidth")
    private int logoWidth;
    @DatabaseField(columnName = "logoHeight")
    private int logoHeight;

    /**
     * Inserts the object as a new row without looking for an existing one. Any exception,
     * including a SQLException from the DAO, is printed and swallowed, so the caller cannot tell
     * whether the insert happened.
     */
    public static void create(NFXPersonalization personalization) {
        try {
            NaturalFormsApplication.getHelper().getPersonalizationDao().create(personalization);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The stored row, or null when there is none. */
    public static NFXPersonalization getPersonalizationValues() throws SQLException {
        // Loads every row and keeps the first one in the list the DAO returns. Any further rows
        // are ignored, and an empty table gives null.
        List<NFXPersonalization> rows = NaturalFormsApplication.getHelper().getPersonalizationDao().queryForAll();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * The row count as the DAO reports it, so 0 means no personalization has been saved yet.
     */
    public static long getPersonalizationSize() throws SQLException {
        return NaturalFormsApplication.getHelper().getPersonalizationDao().countOf();
    }

    /** Stores the company details: updates the row when there is one, else creates it. */
    public static void createPersonalization(String companyName, String address1, String address2, String city,
                                             String state, String zipcode, String phone, String fax,
                                             String email, String website) throws SQLException {
        // Reusing the loaded row keeps its id, so save updates it. On an empty table a fresh
        // object is made, and save inserts it.
        NFXPersonalization personalization = getPersonalizationValues();
        boolean isNew = personalization == null;
        if (isNew) {
            personalization = new NFXPersonalization();
        }
        // Only the text fields are set here. logo, logoWidth and logoHeight keep their stored
        // values because the loaded object is written back whole; on a new object they stay null,
        // 0 and 0.
        personalization.setCompanyName(companyName);
        personalization.setAddress1(address1);
        personalization.setAddress2(address2);
        personalization.setCity(city);
        personalization.setState(state);
        personalization.setZipcode(zipcode);
        personalization.setPhone(phone);
        personalization.setFax(fax);
        personalization.setEmail(email);
        personalization.setWebsite(website);
        save(personalization, isNew);
    }

    /**
     * Logo counterpart of createPersonalization: it loads or creates the row, sets only the three
     * logo fields and leaves the company details as stored. Unlike createPersonalization, SQL
     * failures are caught and printed here rather than thrown to the caller.
     */
    public static void updatePersonalizationImageData(String logo, int width, int height) {
        try {
            NFXPersonalization personalization = getPersonalizationValues();
            boolean isNew = personalization == null;
            if (isNew) {
                personalization = new NFXPersonalization();
            }
            personalization.setLogo(logo);
            personalization.setLogoWidth(width);
            personalization.setLogoHeight(height);
            save(personalization, isNew);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deletePersonalizationImageData() {
        // Clearing is an ordinary save with a null logo and a 0 by 0 size. On an empty table this
        // inserts a row that holds only those cleared values.
        updatePersonalizationImageData(null, 0, 0);
    }

    /**
     * isNew comes from the caller's own lookup: true when getPersonalizationValues found no row.
     * It selects a DAO create for a new object and an update for the loaded one.
     */
    private static void save(NFXPersonalization personalization, boolean isNew) throws SQLException {
        if (isNew) {
            NaturalFormsApplication.getHelper().getPersonalizationDao().create(personalization);
        } else {
            NaturalFormsApplication.getHelper().getPersonalizationDao().update(personalization);
        }
    }

    /** The values as the form page gets them (setPersonalizationData). */
    public ObjectNode toJson() {
        // Built with the application's shared ObjectMapper. Jackson stores a null string as JSON
        // null, and logoWidth and logoHeight are always numbers, 0 when no logo was set.
        ObjectNode json = NaturalFormsApplication.objectMapper.createObjectNode();
        json.put("companyName", companyName);
        json.put("address1", address1);
        json.put("address2", address2);
        json.put("city", city);
        json.put("state", state);
        json.put("zipcode", zipcode);
        json.put("phone", phone);
        json.put("fax", fax);
        json.put("email", email);
        json.put("website", website);
        json.put("logo", logo);
        json.put("logoWidth", logoWidth);
        json.put("logoHeight", logoHeight);
        return json;
    }

    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getAddress1() { return address1; }
    public void setAddress1(String address1) { this.address1 = address1; }
    public String getAddress2() { return address2; }
    public void setAddress2(String address2) { this.address2 = address2; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getState() { return state; }
    public void setState(String state) { this.state = state; }
    public String getZipcode() { return zipcode; }
    public void setZipcode(String zipcode) { this.zipcode = zipcode; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getFax() { return fax; }
    public void setFax(String fax) { this.fax = fax; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getWebsite() { return website; }
    public void setWebsite(String website) { this.website = website; }
    public String getLogo() { return logo; }
    public void setLogo(String logo) { this.logo = logo; }
    public int getLogoWidth() { return logoWidth; }
    public void setLogoWidth(int logoWidth) { this.logoWidth = logoWidth; }
    public int getLogoHeight() { return logoHeight; }
    public void setLogoHeight(int logoHeight) { this.logoHeight = logoHeight; }
}
