/*
 * Maps EdwPurchases: one row per product id, and that id is the primary key.
 */
package net.qualavik.naturalforms.oldDatabase.domain;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "EdwPurchases")
public class EDWPurchases implements CoreDomain {

	@DatabaseField(id = true)
	public String productId;
}
