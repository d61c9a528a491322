/*
 * ORMLite entity keyed by name that holds a script, its hash and an optional interface hash.
 * loadApi parses a JSON description with fromJson, looks up a row with the same name and then
 * creates or updates it, and toJson writes back the name and hashes without the script. The static
 * DAO wrappers print exceptions and return null or do nothing instead of throwing.
 */
package net.qualavik.naturalforms.database;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;

@DatabaseTable(tableName="NFXApi")
public class NFXApi {
	
	public static final String JSON_NAME = "name";	
	public static final String JSON_INTERFACE_HASH = "interfaceHash";
	public static final String JSON_SCRIPT = "script";
	public static final String JSON_SCRIPT_HASH = "scriptHash";
	
	/**
	 * queryForAll selects only this column.
	 */
	public static final String DB_NAME = "name";
	
	@DatabaseField(id = true, columnName = "name")
	public String name;		
	
	@DatabaseField(columnName = "interfaceHash")
	public String interfaceHash;
	
	@DatabaseField(columnName = "script")
	public String script;
	
	@DatabaseField(columnName = "scriptHash")
	public String scriptHash;
	
	/**
	 * Fetches only the name column, so the returned objects have null script and hashes; returns
	 * null on error and an empty list when the table is empty.
	 */
	public static List<NFXApi> queryForAll() {
		try {
			Dao<NFXApi, String> dao = NaturalFormsApplication.getHelper().getApiDao();
			QueryBuilder<NFXApi, String> qb = dao.queryBuilder();
            qb.selectColumns(DB_NAME);
			PreparedQuery<NFXApi> pq = qb.prepare();
			return dao.query(pq);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Returns null both when no row has that name and when the query fails.
	 */
	public static NFXApi queryForId(String id) {
		NFXApi retVal = null;
		try {
			retVal = NaturalFormsApplication.getHelper().getApiDao().queryForId(id);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return retVal;
	};
	
	public static void create(NFXApi item) {
		try {
			NaturalFormsApplication.getHelper().getApiDao().create(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void update(NFXApi item) {
		try {
			NaturalFormsApplication.getHelper().getApiDao().update(item);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void deleteById(String id) {
		try {
			NaturalFormsApplication.getHelper().getApiDao().deleteById(id);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void loadApi(JsonNode apiJson) {
		try {
			NFXApi newDs = new NFXApi();
			newDs.fromJson(apiJson);
			// The lookup only decides between insert and update; because name is the primary key,
			// update overwrites every column of the matching row.
			NFXApi dbDs = NFXApi.queryForId(newDs.getName());
			if (dbDs == null) {
				NFXApi.create(newDs);
			}
			else {
				NFXApi.update(newDs);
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
	
	public String getInterfaceHash() {
		return this.interfaceHash;
	}
	
	public void setInterfaceHash(String interfaceHash) {
		this.interfaceHash = interfaceHash;
	}
	
	public String getScript() {
		return this.script;
	}
	
	public void setScript(String script) {
		this.script = script;
	}	
	
	public String getScriptHash() {
		return this.scriptHash;
	}
	
	public void setScriptHash(String scriptHash) {
		this.scriptHash = scriptHash;
	}
	
	/**
	 * name, script and scriptHash are required, since a missing key makes get return null and
	 * textValue throw; interfaceHash is optional and stays null when absent.
	 */
	public void fromJson(JsonNode jsonApi) {
		setName(jsonApi.get(JSON_NAME).textValue());
		if (jsonApi.hasNonNull(JSON_INTERFACE_HASH))
			setInterfaceHash(jsonApi.get(JSON_INTERFACE_HASH).textValue());
		setScript(jsonApi.get(JSON_SCRIPT).textValue());
		setScriptHash(jsonApi.get(JSON_SCRIPT_HASH).textValue());				
	}
	
	public ObjectNode toJson() {
		ObjectNode jsonApi = NaturalFormsApplication.objectMapper.createObjectNode();		
		jsonApi.put(JSON_NAME, getName());
		// The key is left out rather than written as JSON null when there is no interface hash.
		if (getInterfaceHash() != null)
			jsonApi.put(JSON_INTERFACE_HASH, getInterfaceHash());
		// Only the hashes are written, not the script text.
		jsonApi.put(JSON_SCRIPT_HASH, getScriptHash());
		return jsonApi;
	}
	
}
