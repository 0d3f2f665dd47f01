// Stand-in for the Z9 daemon framework: the daemon's settings (plain defaults, no file) and globals.
package z9.daemon

import z9.db.DbFacade

class SupremaDriverConfig {
	var numExecutorThreads: Int? = null
	var defaultDevicePort: Int? = null
}

class DaemonConfig {
	var dbUrl = "jdbc:h2:mem:z9;DB_CLOSE_DELAY=-1"
	val supremaDriverConfig = SupremaDriverConfig()
}

// The host sets dbFacade before it starts the drivers.
object DaemonGlobals {
	val daemonConfig = DaemonConfig()
	lateinit var dbFacade: DbFacade
}
