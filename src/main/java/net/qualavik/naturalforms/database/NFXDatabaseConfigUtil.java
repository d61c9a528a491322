/*
 * Standalone main that has ORMLite write its table configuration file, ormlite_config.txt.
 */
package net.qualavik.naturalforms.database;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class NFXDatabaseConfigUtil extends OrmLiteConfigUtil {

	public static void main(String[] args) throws Exception {
		writeConfigFile("ormlite_config.txt");
	}

}
