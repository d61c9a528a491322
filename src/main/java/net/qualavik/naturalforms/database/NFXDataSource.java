/*
 * ORMLite entity keyed by name that stores the whole JSON description of a data source as text,
 * with its type and hash copied into their own columns (the hash as version). getOptions resolves
 * a template field to its list of choices: it finds the field's link in the template definition,
 * loads the linked data source and reads its "values" array. loadDataSource turns JSON into an
 * entity and inserts it or updates the row with the same name. The DAO wrappers print exceptions
 * and return null or do nothing.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName="NFXDataSource")
public class NFXDataSource {

	public static final String JSON_NAME = "name";
	public static final String JSON_TYPE = "type";
	public static final String JSON_VALUES = "values";
	public static final String JSON_IS_INDEXED = "isIndexed";
	public static final String JSON_HASH = "hash";

	/**
	 * queryForAll selects only this column.
	 */
	public static final String DB_NAME = "name";

	@DatabaseField(columnName = "name", id=true)
	private String name;

	/**
	 * Full JSON text of the data source, including name, type and values, parsed again on each
	 * getDefinition call.
	 */
	@DatabaseField(columnName = "definition")
	private String definition;

	@DatabaseField(columnName = "type")
	private String type;

	/**
	 * Filled from the JSON "hash" key and sent back under that key by toJson.
	 */
	@DatabaseField(columnName = "version")
	private String version;

	public static ArrayList<String> getOptions(Long templateId, String fieldName) {
		// Returns the values of the data source linked to the field in the template's definition
		ArrayList<String> retVal = new ArrayList<String>();
		try {
			NFXTemplate template = NFXTemplate.queryForId(templateId);

			if (template != null) {
				// Links are checked in order and the first whose fieldName matches ignoring case
				// wins, e.g. "Color" matches "color"; no template or no match gives the empty
				// list, and a missing key or data source throws and is caught, also giving the
				// empty list.
				ArrayNode jsonArray = (ArrayNode)template.getDefinition().get("dataSourceLinks");
				for (int x = 0; x < jsonArray.size(); x++) {
					JsonNode jsonDataSource = jsonArray.get(x);
					String field = jsonDataSource.get("fieldName").textValue();
					if (field.equalsIgnoreCase(fieldName)) {
						NFXDataSource datasource = NFXDataSource.queryForId(jsonDataSource.get("dataSourceName").textValue());
						ObjectNode jsonDatasourceDefinition = datasource.getDefinition();
						// jsonArray is reused for the values array; the outer loop never continues
						// afterwards because this branch always returns.
						jsonArray = (ArrayNode)jsonDatasourceDefinition.get("values");
						ArrayList<String> options = new ArrayList<String>();
						for (int y = 0; y < jsonArray.size(); y++)
							options.add(jsonArray.get(y).textValue());
						// When isIndexed is true the options are sorted by String's natural order,
						// which puts uppercase before lowercase, e.g. ["b","A","a"] becomes
						// ["A","a","b"]; otherwise the JSON order is kept.
						if (jsonDatasourceDefinition.hasNonNull(JSON_IS_INDEXED) && jsonDatasourceDefinition.get(JSON_IS_INDEXED).booleanValue())
							Collections.sort(options);
						return options;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Fetches only the name column, so the other fields of the returned objects are null; returns
	 * null on error.
	 */
	public static List<NFXDataSource> queryForAll() {
		try {
			Dao<NFXDataSource, String> dao = NaturalFormsApplication.getHelper().getDataSourceDao();
			QueryBuilder<NFXDataSource, String> qb = dao.queryBuilder();
            qb.selectColumns(DB_NAME);
			PreparedQuery<NFXDataSource> pq = qb.prepare();
			return dao.query(pq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static NFXDataSource queryForId(String id) {
		try {
			return NaturalFormsApplication.getHelper().getDataSourceDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	};

	public static void create(NFXDataSource item) {
		try {
			NaturalFormsApplication.getHelper().getDataSourceDao().create(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void update(NFXDataSource item) {
		try {
			NaturalFormsApplication.getHelper().getDataSourceDao().update(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void deleteById(String id) {
		try {
			NaturalFormsApplication.getHelper().getDataSourceDao().deleteById(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Upsert by name: creates the row when none exists, otherwise overwrites every column of the
	 * existing one.
	 */
	public static void loadDataSource(JsonNode dataSourceJson) {
		try {
			NFXDataSource newDs = new NFXDataSource();
			newDs.fromJson(dataSourceJson);
			NFXDataSource dbDs = NFXDataSource.queryForId(newDs.getName());
			if (dbDs == null) {
				NFXDataSource.create(newDs);
			}
			else {
				NFXDataSource.update(newDs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Parses the stored text each time; a parse failure, or JSON that is not an object, is caught
	 * and gives null.
	 */
	public ObjectNode getDefinition() {
		ObjectNode retVal = null;
		try {
			retVal = (ObjectNode)NaturalFormsApplication.objectMapper.readTree(this.definition);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		return retVal;
	}

	/**
	 * Stores compact JSON text; a null node clears the column.
	 */
	public void setDefinition(JsonNode definition) {
		if (definition != null)
			this.definition = definition.toString();
		else
			this.definition = null;
	}

	public String getType() {	return this.type;	}
	public void setType(String type) { this.type = type; }

	public String getVersion() {	return this.version; }
	public void setVersion(String version) { this.version = version;	}

	public void fromJson(JsonNode jsonDataSource) {
		setName(jsonDataSource.get(JSON_NAME).textValue());
		// The entire input node is stored as the definition, not just one part of it.
		setDefinition(jsonDataSource);
		setType(jsonDataSource.get(JSON_TYPE).textValue());
		setVersion(jsonDataSource.get(JSON_HASH).textValue());
	}

	/**
	 * Only the name and hash go out; the definition and type do not.
	 */
	public ObjectNode toJson() {
		ObjectNode jsonDataSource = NaturalFormsApplication.objectMapper.createObjectNode();		
		jsonDataSource.put(JSON_NAME, getName());
		jsonDataSource.put(JSON_HASH, getVersion());
		return jsonDataSource;
	}

}
