// Stand-in for the Z9 daemon framework: the base of a door driver that keeps each door's API in
// step with the database: the door states, their connect/maintain loop and their sync passes.
package z9.drivers.apisync

import java.util.concurrent.*
import org.hibernate.Session
import org.joda.time.DateTimeZone
import org.slf4j.Logger
import z9.daemon.DaemonGlobals
import z9.db.DbFacade
import z9.db.SessionHolder
import z9.drivers.CommOfflineReasonException
import z9.drivers.DriverManagedStateDistributor
import z9.om.Obj
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.xml.DoorRef

abstract class DoorApiSyncDriverBase<A, C, D, S, P, E>(
	private val devPlatform: DevPlatform,
	private val driverName: String,
	devMod: DevMod,
	private val syncObjTypes: Array<SyncObjType>,
	syncObjSubTypes: Set<SyncObjSubType>,
	rewindBatchSizes: Map<SyncObjType, Int>,
	parentDevPlatform: DevPlatform,
	pollEvtsPeriodSecs: Int,
	selectiveDeletePeriodSecs: Int,
	selectiveDelete: Boolean,
	protected val logger: Logger
) {
	inner class DoorState(var door: Door) {
		val doorUnid = door.unid!!
		val doorRef get() = DoorRef(door)
		val doorPhysicalParentRef get() = door.physicalParent?.let { DoorRef(it) }
		val doorAddress get() = door.address
		val doorPort get() = door.port
		val defaultTimeZone get() = DbFacade.getTimeZone(door, DateTimeZone.getDefault().id)
		val logPrefix = logPrefix(door)
		var connected = false
		var connectionAttempts = 0
		var lastConnectionExceptionString: String? = null
		var lastConnectionExceptionCommOfflineReason: CommOfflineReason? = null
		var api: A? = null
		var cache: C? = null
		var domain2api: D? = null
		var ext: E? = null
		// The saved sync state, by type and unid
		val syncStates = ConcurrentHashMap<Pair<SyncObjType, Int>, SyncStateElement>()
	}

	// Runs each door's tasks one at a time, on one of numExecutorThreads threads
	inner class DoorExecutor {
		private val threads = Array(numExecutorThreads) { Executors.newSingleThreadScheduledExecutor() }
		private fun thread(unid: Int) = threads[Math.floorMod(unid, threads.size)]
		fun submit(unid: Int, logPrefix: String, task: Runnable): Future<*> = thread(unid).submit(task)
		fun schedule(unid: Int, logPrefix: String, task: Runnable, delay: Int, unit: TimeUnit): Future<*> = thread(unid).schedule(task, delay.toLong(), unit)
		fun shutdown() = threads.forEach { it.shutdownNow() }
	}

	abstract val numExecutorThreads: Int
	abstract val driverManagedStateDistributorToUse: DriverManagedStateDistributor?
	abstract fun claim(door: Door, operation: String): Boolean
	abstract fun renew(doorState: DoorState, operation: String): Boolean
	abstract fun release(doorState: DoorState, operation: String): Boolean
	abstract fun release(door: Door, operation: String): Boolean
	abstract fun doConnect(doorState: DoorState)
	abstract fun doMaintainConnect(doorState: DoorState)
	abstract fun reportOnline(doorState: DoorState)
	abstract fun reportOffline(doorState: DoorState, commOfflineReason: CommOfflineReason?)
	abstract fun doLoadCache(doorState: DoorState)
	abstract fun doConnectSync(doorState: DoorState)
	abstract fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, dbSess: Session)
	abstract fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, dbSess: Session)
	abstract fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement)

	val daemonGlobals get() = DaemonGlobals
	val dbFacade get() = DaemonGlobals.dbFacade
	private val doorStates = ConcurrentHashMap<Int, DoorState>()
	private val doorExecutor by lazy { DoorExecutor() }
	private var timer: ScheduledExecutorService? = null

	fun getExecutor() = doorExecutor
	fun logPrefix(door: Door) = "$driverName: door ${door.unid}: "
	fun findDoorStateByUnid(doorUnid: Int) = doorStates[doorUnid]
	fun getOnlineDoorStateByUnid(doorUnid: Int) = doorStates[doorUnid]?.takeIf { it.connected } ?: throw IllegalStateException("door $doorUnid is not online")
	fun doorServicedByThisDriver(door: Door) = doorStates.containsKey(door.unid)

	// Adds the doors, then connects or maintains each of them on a fixed period
	fun start(periodSecs: Long = 10) {
		addDoorStatesNow()
		timer = Executors.newSingleThreadScheduledExecutor().apply {
			scheduleWithFixedDelay({ doorStates.keys.forEach { connectNow(it) } }, periodSecs, periodSecs, TimeUnit.SECONDS)
		}
	}

	fun stop() {
		timer?.shutdownNow()
		doorExecutor.shutdown()
	}

	// Adds a door state for each door of the platform that claim() accepts
	fun addDoorStatesNow() {
		val sess = dbFacade.openSessionNoCache()
		try {
			for (door in sess.createQuery("from Door where devPlatform = :p", Door::class.java).setParameter("p", devPlatform).list()) {
				if (!doorStates.containsKey(door.unid) && claim(door, "add")) {
					doorStates[door.unid!!] = DoorState(door)
					connectNow(door.unid!!)
				}
			}
		} finally {
			dbFacade.closeSession(sess)
		}
	}

	// Connects the door, or maintains its connection, then runs its sync pass: on its executor
	fun connectNow(doorUnid: Int): Future<*> = doorExecutor.submit(doorUnid, "", Runnable { connectAndSync(doorUnid) })

	private fun connectAndSync(doorUnid: Int) {
		val ds = doorStates[doorUnid] ?: return
		val sess = dbFacade.openSessionNoCache()
		val door = try {
			sess.get(Door::class.java, doorUnid)
		} finally {
			dbFacade.closeSession(sess)
		}
		if (door != null) ds.door = door
		if (door == null || !renew(ds, "renew")) {
			logger.info(ds.logPrefix + "connectAndSync: dropping the door")
			doorStates.remove(doorUnid)
			release(ds, "renew")
			return
		}
		try {
			if (ds.connected) {
				doMaintainConnect(ds)
			} else {
				ds.connectionAttempts++
				doConnect(ds)
				ds.connected = true
				ds.connectionAttempts = 0
				ds.lastConnectionExceptionString = null
				ds.lastConnectionExceptionCommOfflineReason = null
				reportOnline(ds)
				doLoadCache(ds)
				doConnectSync(ds)
			}
		} catch (ex: Exception) {
			val reason = (ex as? CommOfflineReasonException)?.reason ?: CommOfflineReason.GENERIC
			logger.info(ds.logPrefix + "connectAndSync: not connected: $ex")
			// Offline is reported when the door goes offline, or its reason changes
			if (ds.connected || ds.lastConnectionExceptionCommOfflineReason != reason) reportOffline(ds, reason)
			ds.connected = false
			ds.lastConnectionExceptionString = ex.toString()
			ds.lastConnectionExceptionCommOfflineReason = reason
			return
		}
		syncPass(ds)
	}

	// Syncs each object whose version differs from the door's sync state, and each one gone
	private fun syncPass(ds: DoorState) {
		val sess = dbFacade.openSessionNoCache()
		try {
			for (type in syncObjTypes) {
				val rows = sess.createQuery("from ${type.entity.name}", Obj::class.java).list().associateBy { it.unid!! }
				for ((unid, obj) in rows) {
					val saved = ds.syncStates[type to unid]
					if (saved?.version != obj.version) syncTaskElement(ds, ApiSyncTaskElement(obj, type, unid, saved ?: SyncStateElement()), sess)
				}
				for ((key, saved) in ds.syncStates) {
					if (key.first == type && key.second !in rows) syncTaskElement(ds, ApiSyncTaskElement(null, type, key.second, saved), sess)
				}
			}
		} finally {
			dbFacade.closeSession(sess)
		}
	}

	// A failure leaves the sync state as it was, for the next pass
	private fun syncTaskElement(ds: DoorState, taskElement: ApiSyncTaskElement, sess: Session) {
		val key = taskElement.syncObjType to taskElement.objUnid
		try {
			if (taskElement.obj != null) domain2ApiUpdate(ds, taskElement, sess) else domain2ApiDelete(ds, taskElement, sess)
			executeSyncTaskElement(ds, taskElement)
			if (taskElement.obj != null) ds.syncStates[key] = taskElement.syncUpdateSpec else ds.syncStates.remove(key)
		} catch (ex: Exception) {
			logger.warn(ds.logPrefix + "syncTaskElement: ${taskElement.syncObjType} ${taskElement.objUnid}: $ex")
		}
	}

	// The next pass syncs these objects again; their remote tags stay
	fun rewindObjVersionToForceSync(doorState: DoorState, type: SyncObjType, unids: Collection<Int>, dbSess: Session? = null) {
		for (unid in unids) doorState.syncStates[type to unid]?.version = null
	}

	fun credUnidsReferencedByCredHolder(credHolder: CredHolder) = credHolder.creds.map { it.unid!! }
	fun credUnidsReferencedByPriv(priv: DoorAccessPriv) = priv.creds.map { it.unid!! }
	fun credUnidsReferencedBySched(sched: Sched) = sched.privs.flatMap { credUnidsReferencedByPriv(it) }

	// Syncs every object to the door again
	fun doorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
		val ds = doorStates[door.unid] ?: return
		ds.syncStates.values.forEach { it.version = null }
		connectNow(ds.doorUnid)
	}
}
