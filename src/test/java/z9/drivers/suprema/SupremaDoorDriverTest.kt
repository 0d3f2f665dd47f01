package z9.drivers.suprema

import Host
import com.google.protobuf.ByteString
import com.supremainc.sdk.door.DoorInfo
import com.supremainc.sdk.event.EventLog
import java.security.MessageDigest
import java.util.Date
import org.hibernate.Session
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.daemon.DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.actions.*
import z9.om.dev.state.*
import z9.om.dev.types.*
import z9.om.evt.EvtCode
import z9.om.sched.*

// Each job of the driver, through the example's host: example/data.sql, the gateway stand-in and H2
class SupremaDoorDriverTest {
	// A unique database name per test instance keeps tests apart, and DB_CLOSE_DELAY=-1 keeps the
	// database alive between sessions. The URL is set before Host is built, since Host loads the
	// SQL file while constructing.
	private val host = DaemonGlobals.daemonConfig.let { it.dbUrl = "jdbc:h2:mem:test${System.nanoTime()};DB_CLOSE_DELAY=-1"; Host("example/data.sql") }
	private val driver = host.doorDriver
	private val device = host.gateway.devices.getValue(540001)
	// A getter, so each read opens a new session and sees what the driver last committed.
	private val door get() = db { it.get(Door::class.java, 2) }

	@AfterEach
	fun stop() = host.stop()

	private fun <T> db(block: (Session) -> T): T {
		val sess = host.dbFacade.openSession()
		try {
			// Commits only after the block returns, so a throwing block is not committed; the
			// session is always closed.
			return block(sess).also { DbFacade.flushAndCommitIfTransactionActive(sess) }
		} finally {
			host.dbFacade.closeSession(sess)
		}
	}

	private fun sql(sql: String) = db { it.createNativeQuery(sql).executeUpdate() }
	// Serves as a barrier: get() blocks until the door's pending connect and sync work is done.
	private fun sync() = driver.connectNow(2).get()
	private fun events(code: EvtCode) = db { it.createQuery("select count(*) from Evt where evtCode = :c").setParameter("c", code).uniqueResult() }
	// Polls every 50 ms and fails after 15 seconds.
	private fun await(what: () -> Boolean) {
		val until = System.currentTimeMillis() + 15000
		while (!what()) {
			assertTrue(System.currentTimeMillis() < until, "timed out")
			Thread.sleep(50)
		}
	}
	private fun groupsOf(userId: String) = device.users[userId]?.accessGroupIDsList

	@Test
	fun `claims a door whose parent has a gateway session, renews it while it has`() {
		// Controller 3 has no gateway session and door 5 has no parent, so only door 2, behind
		// controller 1, is claimed.
		sql("insert into Dev (DTYPE, unid, devPlatform, externalId, physicalParent_unid) values ('Dev', 3, 'SUPREMA', null, null), ('Door', 4, 'SUPREMA', '540002', 3), ('Door', 5, 'SUPREMA', '540003', null)")
		host.start()
		assertNotNull(driver.findDoorStateByUnid(2))
		assertNull(driver.findDoorStateByUnid(4))
		assertNull(driver.findDoorStateByUnid(5))
		sync()
		host.integrationDriver.removeController(1)
		sync()
		// Removing controller 1 drops its door's state as well.
		assertNull(driver.findDoorStateByUnid(2))
	}

	@Test
	fun `connects a door whose device is connected`() {
		device.events += EventLog.newBuilder().setID(1).setEventCode(0x5900).setEntityID(1).build()
		host.start()
		await { door.commState == CommState.ONLINE }
		assertTrue(device.monitoring)
		sync()
		assertEquals(CommEncryptionState.UNENCRYPTED, door.commEncryptionState)
		assertEquals(1L, events(EvtCode.DOOR_ONLINE))
		// The backfill after connect recorded the one logged event.
		assertEquals(1L, events(EvtCode.DOOR_DEVICE_EVENT))
	}

	@Test
	fun `asks the gateway once per session to dial a device that is not connected, if it has an address`() {
		host.gateway.setConnected(540001, false)
		// With no address there is nothing to dial, so the door only goes offline.
		sql("update Dev set address = null where unid = 2")
		host.start()
		sync()
		assertEquals(CommOfflineReason.NETWORK, door.commOfflineReason)
		assertEquals(1L, events(EvtCode.DOOR_OFFLINE))
		assertTrue(host.gateway.dialed.isEmpty())
		sql("update Dev set address = '127.0.0.1', port = 9 where unid = 2")
		sync()
		// Two syncs but a single dial, because the request is remembered for the session.
		sync()
		assertEquals(listOf("127.0.0.1:9"), host.gateway.dialed.map { "${it.ipAddr}:${it.port}" })
	}

	@Test
	fun `follows the device status the gateway reports`() {
		device.events += EventLog.newBuilder().setID(1).build()
		host.start(60)
		sync()
		host.gateway.setConnected(540001, false)
		// The status stream alone moves the door offline and back online.
		await { door.commState == CommState.OFFLINE && door.commOfflineReason == CommOfflineReason.NETWORK }
		host.gateway.setConnected(540001, true)
		await { door.commState == CommState.ONLINE }
		sync()
		// Still one, because the backfill after reconnect starts past the last event already
		// taken.
		assertEquals(1L, events(EvtCode.DOOR_DEVICE_EVENT))
	}

	@Test
	fun `maintain takes the door offline when its gateway session is replaced`() {
		device.events += EventLog.newBuilder().setID(1).build()
		host.start()
		sync()
		// Connecting again replaces the session and closes the old channel. The first sync then
		// sees the door offline, and the next brings it back.
		host.integrationDriver.connectController(host.controller)
		sync()
		assertEquals(CommState.OFFLINE, door.commState)
		sync()
		assertEquals(CommState.ONLINE, door.commState)
		assertEquals(1L, events(EvtCode.DOOR_DEVICE_EVENT))
	}

	@Test
	fun `adds the doors behind a connected controller, clears them when it is removed`() {
		host.gateway.start()
		driver.start()
		// There is no door state until a controller connects.
		assertNull(driver.findDoorStateByUnid(2))
		host.integrationDriver.connectController(host.controller)
		sync()
		assertEquals(CommState.ONLINE, door.commState)
		host.integrationDriver.removeController(1)
		// The comm state is cleared, not set to offline.
		assertNull(door.commState)
	}

	@Test
	fun `connect sync puts door 1, the always group and the time settings on the device`() {
		device.doors[1] = DoorInfo.newBuilder().setDoorID(1).setName("defined on the device").build()
		host.start()
		sync()
		// A door already defined on the device is left as it is.
		assertEquals("defined on the device", device.doors[1]!!.name)
		// Group 1 leads to level 1, which uses schedule 1: the always chain.
		assertEquals(listOf(1), device.groups[1]!!.levelIDsList)
		assertEquals(1, device.levels[1]!!.getDoorSchedules(0).scheduleID)
		assertEquals(3600, device.timeConfig!!.timeZone)
		assertEquals(2, device.dstConfig!!.schedulesCount)
		assertTrue(device.clock!! > 0)
	}

	@Test
	fun `a cred holder is one device user, recomputed when a cred moves or goes`() {
		host.start()
		sync()
		val alice = device.users["z9-10"]!!
		assertEquals("1234567", alice.getCards(0).data.toStringUtf8())
		assertEquals(listOf(22), alice.accessGroupIDsList)
		assertEquals(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest("4321".toByteArray())), alice.pin)
		assertEquals(1, alice.facesCount)
		assertEquals(listOf(1), groupsOf("z9-11"))
		// Moving cred 41 to holder 10 leaves holder 11 with no cred, so z9-11 is deleted and z9-10
		// gains the always group.
		db { it.get(Cred::class.java, 41).credHolder = it.get(CredHolder::class.java, 10) }
		sync()
		assertNull(device.users["z9-11"])
		assertEquals(listOf(1, 22), groupsOf("z9-10"))
		db { it.delete(it.get(Cred::class.java, 40)) }
		sync()
		assertEquals(listOf(1), groupsOf("z9-10"))
		assertEquals(1, device.users["z9-10"]!!.cardsCount)
	}

	@Test
	fun `a sched is re-pushed when it changes, removed when it can't be held or goes`() {
		host.start()
		sync()
		// Five more periods on day 1 (weekdays 2) put the sched past what a device day holds, so
		// its schedule and group leave the device.
		db { sess -> sess.get(Sched::class.java, 20).elements += (1..5).map { SchedElement(2, it, it) } }
		sync()
		assertNull(device.schedules[22])
		assertNull(device.groups[22])
		// Weekdays 62 cover days 1 to 5, so the sched fits again and is pushed back.
		db { it.get(Sched::class.java, 20).elements = mutableListOf(SchedElement(62, 480, 1020)) }
		sync()
		assertEquals(1020, device.schedules[22]!!.weekly.getDaySchedules(1).getPeriods(0).endTime)
		sync()
		device.schedules.remove(22)
		db { sess ->
			sess.get(DoorAccessPriv::class.java, 30).sched = null
			sess.delete(sess.get(Sched::class.java, 20))
		}
		sync()
		assertEquals(listOf(1), groupsOf("z9-10"))
		// No sync state for sched 20 is left.
		assertTrue(driver.findDoorStateByUnid(2)!!.syncStates.keys.none { it.second == 20 })
	}

	@Test
	fun `a priv change re-syncs the creds that hold it`() {
		host.start()
		sync()
		// Once priv 31 no longer reaches the door and its creds are re-synced, z9-11 is removed.
		db { it.get(DoorAccessPriv::class.java, 31).doors.clear() }
		sync()
		sync()
		assertNull(device.users["z9-11"])
	}

	@Test
	fun `a door time zone change re-pushes the time settings, an unknown zone the default`() {
		host.start()
		sync()
		// The native update goes around Hibernate, so version is raised by hand; New York's
		// standard offset is minus five hours.
		sql("update Dev set timeZone = 'America/New_York', version = version + 1 where unid = 2")
		sync()
		assertEquals(-5 * 3600, device.timeConfig!!.timeZone)
		sql("update Dev set timeZone = 'Nowhere/Unknown', version = version + 1 where unid = 2")
		sync()
		// An unknown zone ID falls back to the JVM's default zone.
		assertEquals(DateTimeZone.getDefault().getStandardOffset(System.currentTimeMillis()) / 1000, device.timeConfig!!.timeZone)
	}

	@Test
	fun `a cred's user is recomputed when its effective instant passes`() {
		db { sess ->
			sess.get(Cred::class.java, 41).apply { effective = Date(System.currentTimeMillis() + 1500); expires = Date(System.currentTimeMillis() + 3600000) }
		}
		host.start(1)
		sync()
		assertNull(device.users["z9-11"])
		await { device.users["z9-11"] != null }
	}

	@Test
	fun `momentary unlock unlocks door 1 for the strike time, refused for a door not served`() {
		host.start()
		sync()
		driver.doDoorMomentaryUnlock_singleDev(SessionHolder(), door, DoorMomentaryUnlockDevActionParams(1))
		sync()
		// The door is unlocked now, then goes back to released on its own once the time runs out.
		assertEquals("UNLOCKED", device.lockState[1])
		await { device.lockState[1] == "RELEASED" }
		// A door the driver doesn't serve and a door with no deviceID are refused with different
		// exceptions.
		assertThrows<IllegalArgumentException> { driver.doDoorMomentaryUnlock_singleDev(SessionHolder(), Door().apply { unid = 5 }, null) }
		assertThrows<IllegalStateException> { driver.doDoorMomentaryUnlock_singleDev(SessionHolder(), door.apply { externalId = null }, null) }
	}

	@Test
	fun `door mode change unlocks, locks or releases door 1, refused for a door not served`() {
		host.start()
		sync()
		// A null mode means release, which is passed as the first argument.
		for ((mode, lockState) in listOf(DoorModeStaticState.UNLOCKED to "UNLOCKED", DoorModeStaticState.LOCKED to "LOCKED", null to "RELEASED")) {
			driver.doDoorModeChange_singleDev(SessionHolder(), door, DoorModeDevActionParams(mode == null, mode?.let { DoorMode(it) }))
			sync()
			assertEquals(lockState, device.lockState[1])
		}
		assertThrows<IllegalArgumentException> { driver.doDoorModeChange_singleDev(SessionHolder(), Door().apply { unid = 5 }, DoorModeDevActionParams()) }
		assertThrows<IllegalStateException> { driver.doDoorModeChange_singleDev(SessionHolder(), door.apply { externalId = null }, DoorModeDevActionParams()) }
	}

	@Test
	fun `door resync sends every synced object again`() {
		host.start()
		sync()
		// Emptied behind the driver's back; a resync still pushes every synced object.
		device.users.clear()
		device.schedules.clear()
		driver.doDoorResync_singleDev(SessionHolder(), door)
		sync()
		assertEquals(setOf("z9-10", "z9-11"), device.users.keys)
		assertNotNull(device.schedules[22])
	}
}
