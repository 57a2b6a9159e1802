/*
 * Builds DatabaseAccess settings for a MySQL host from a DBHostInfo. The URL either leaves out the
 * schema or carries the schema as its path; all other arguments are identical.
 */
package com.syratec.db.vcc;

import com.syratec.db.model.DBHostInfo;
import com.syratec.db.scc.DatabaseAccess;

import java.util.concurrent.TimeUnit;

public class VccDBConnPoolUtil {
	public static DatabaseAccess createDatabaseAccess(DBHostInfo serverInfo, int poolSize) {
		String connectionUrl = String.format("jdbc:mysql://%s:%s", serverInfo.getDbHostName(), serverInfo.getPort());
		DatabaseAccess dbAccess = new DatabaseAccess(1,
				connectionUrl, serverInfo.getCredential().getUserName(), serverInfo.getCredential().getPassword(),
				poolSize, 1, 1, (int) TimeUnit.SECONDS.toMillis(30), 1,
				(int) TimeUnit.MINUTES.toMillis(3)
		);
		return dbAccess;
	}

	public static DatabaseAccess createDatabaseAccessWithSchema(DBHostInfo serverInfo, int poolSize) {
		String connectionUrl = String.format("jdbc:mysql://%s:%s/%s",
				serverInfo.getDbHostName(),
				serverInfo.getPort(),
				serverInfo.getDbName());

		DatabaseAccess dbAccess = new DatabaseAccess(1,
				connectionUrl, serverInfo.getCredential().getUserName(), serverInfo.getCredential().getPassword(),
				poolSize, 1, 1, (int) TimeUnit.SECONDS.toMillis(30), 1,
				(int) TimeUnit.MINUTES.toMillis(3)
		);
		return dbAccess;
	}
}
