// The start: does the Z9 daemon's part (the daemon is not here) with the gateway stand-in and H2.
import com.google.protobuf.MessageOrBuilder
import com.google.protobuf.TextFormat
import gateway.Gateway
import z9.daemon.DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.suprema.SupremaDoorDriver
import z9.drivers.suprema.SupremaIntegrationDriver
import z9.om.dev.Dev
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.types.Door
import z9.om.evt.Evt

// Loads the SQL file into the database, then starts the gateway stand-in where its controller
// points, with a connected device for each door behind it, and the drivers as the daemon joins them.
class Host(sqlFile: String) {
	/**
	 * Set first: withDoor in the integration driver opens its sessions through
	 * DaemonGlobals.dbFacade, not through this field.
	 */
	val dbFacade = DbFacade().also { DaemonGlobals.dbFacade = it }
	val controller: Dev
	val doors: List<Door>
	val gateway: Gateway
	val integrationDriver = SupremaIntegrationDriver()
	/**
	 * The drivers point at each other, so the integration driver can pass status changes and
	 * controller connects on to the door driver.
	 */
	val doorDriver = SupremaDoorDriver(integrationDriver).also { integrationDriver.doorDriver = it }

	init {
		val sess = dbFacade.openSession()
		try {
			// H2's RUNSCRIPT runs the file, and the commit makes its rows visible to the queries
			// below and to later sessions.
			sess.doWork { it.createStatement().execute("RUNSCRIPT FROM '$sqlFile'") }
			DbFacade.flushAndCommitIfTransactionActive(sess)
			// singleResult throws unless the file holds exactly one parentless Dev with an
			// address.
			controller = sess.createQuery("from Dev where physicalParent is null and address is not null", Dev::class.java).singleResult
			doors = sess.createQuery("from Door where physicalParent = :c", Door::class.java).setParameter("c", controller).list()
		} finally {
			dbFacade.closeSession(sess)
		}
		// Each door's externalId must be a number, since it becomes the deviceID; a door with no
		// address or port gets "" or 51211.
		gateway = Gateway(controller.port!!, doors.map { Gateway.Device(it.externalId!!.toInt(), it.address ?: "", it.port ?: 51211, true, true) })
	}

	/**
	 * The gateway must listen before the controller connects, and the door driver starts last so
	 * it finds the session.
	 */
	fun start(periodSecs: Long = 10) {
		gateway.start()
		integrationDriver.connectController(controller)
		doorDriver.start(periodSecs)
	}

	/**
	 * Reverse of start, so the door driver stops before the session it uses is closed.
	 */
	fun stop() {
		doorDriver.stop()
		integrationDriver.removeController(controller.unid!!)
		gateway.stop()
	}
}

fun main(args: Array<String>) {
	val host = Host(args.firstOrNull() ?: "example/data.sql")
	host.start()
	val door = host.doors.first()
	// The door's first connect and sync were queued when the gateway session came up.
	host.doorDriver.connectNow(door.unid!!).get()
	host.doorDriver.doDoorMomentaryUnlock_singleDev(SessionHolder(), door, DoorMomentaryUnlockDevActionParams())
	// Awaited again before the device is read, as the tests do after an action.
	host.doorDriver.connectNow(door.unid!!).get()

	val device = host.gateway.devices.getValue(door.externalId!!.toInt())
	fun show(what: String, messages: Collection<MessageOrBuilder?>) = messages.forEach { println("$what: " + TextFormat.printer().shortDebugString(it)) }
	println("device ${device.deviceID}: ${device.status}, monitoring ${device.monitoring}, lock state ${device.lockState}, clock ${device.clock}")
	show("door", device.doors.values)
	show("user", device.users.values)
	show("schedule", device.schedules.values)
	show("access level", device.levels.values)
	show("access group", device.groups.values)
	show("time", listOf(device.timeConfig, device.dstConfig))
	val sess = host.dbFacade.openSession()
	try {
		val dbDoor = sess.get(Door::class.java, door.unid)
		println("database: ${dbDoor.name} ${dbDoor.commState} ${dbDoor.commEncryptionState} ${dbDoor.commOfflineReason ?: ""}")
		for (evt in sess.createQuery("from Evt order by id", Evt::class.java).list()) println("event: ${evt.time} ${evt.evtCode} ${evt.dev?.name} ${evt.detail ?: ""}")
	} finally {
		host.dbFacade.closeSession(sess)
	}
	host.stop()
}
