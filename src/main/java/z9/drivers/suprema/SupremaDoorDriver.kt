package z9.drivers.suprema

import com.google.protobuf.ByteString
import com.supremainc.sdk.connect.AsyncConnectInfo
import com.supremainc.sdk.connect.ConnectionMode
import com.supremainc.sdk.connect.Status
import com.supremainc.sdk.face.FaceData
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import org.hibernate.HibernateException
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import z9.db.DbFacade
import z9.db.EvtBuilder
import z9.db.SessionHolder
import z9.db.devstatedelta.CommEncryptionStateDelta
import z9.db.devstatedelta.CommOfflineReasonDelta
import z9.db.devstatedelta.CommStateDelta
import z9.drivers.CommOfflineReasonException
import z9.drivers.ControllerOfflineException
import z9.drivers.SkipDomainObjectException
import z9.drivers.access.SchedsOrAlways
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.DoorApiSyncDriverBase
import z9.drivers.apisync.UnusedApiSyncPollEvtsIterator
import z9.drivers.apisync.UnusedApiSyncSelectiveDeleteIterator
import z9.drivers.suprema.api.SupremaApi
import z9.drivers.suprema.api.SupremaApiInvocationException
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.actions.DoorModeDevActionParams
import z9.om.dev.actions.DoorMomentaryUnlockDevActionParams
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.types.Door
import z9.om.dev.types.DoorModeStaticState
import z9.om.evt.EvtCode
import z9.om.sched.Sched
import z9.om.sync.SyncObjSubType
import z9.om.sync.SyncObjType
import z9.util.Logging
import z9.xml.DoorRef

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class SupremaDoorDriver(
	private val integrationDriver: SupremaIntegrationDriver
) : DoorApiSyncDriverBase<SupremaApi, SupremaApiCache, Domain2Suprema, UnusedApiSyncSelectiveDeleteIterator, UnusedApiSyncPollEvtsIterator, SupremaDoorStateExtension>(
	DevPlatform.SUPREMA,
	"Suprema Door Driver",
	DevMod.DOOR_SUPREMA,
	arrayOf(
		// CredHolder = Suprema User: creds and credholders are both synced so either
		// kind of change enrolls/updates the device user.
		SyncObjType.CRED,
		SyncObjType.CRED_HOLDER,
		SyncObjType.PRIV,
		// And the schedules that actually express the access times
		SyncObjType.SCHED,
		// For the door's time zone (the device time-zone config)
		SyncObjType.DEV
	),
	setOf(
		// The doors this driver handles, and the creds/privs that grant access to them
		SyncObjSubType.CRED_DOOR,
		SyncObjSubType.PRIV_DOOR,
		// The schedules we express, and the rest of the schedule-based coarse sync
		SyncObjSubType.SCHED_ACCESS,
		SyncObjSubType.DATA_FORMAT_BINARY,
		SyncObjSubType.DATA_LAYOUT_BASIC,
		SyncObjSubType.DEV_DOOR
	),
	// Rewind batch sizes per object type
	mapOf(
		SyncObjType.CRED to 100,
		SyncObjType.CRED_HOLDER to 100,
		SyncObjType.SCHED to 100
	),
	DevPlatform.SUPREMA,
	0,
	0,
	false,
	logger) {

	companion object {
		const val DOOR_DISABLE_ENCRYPTION_DEFAULT = false
		// Longest single delay of a boundary re-check; longer waits are chained.
		const val MAX_BOUNDARY_DELAY_SECS = 86400
	}

	private val driverConfig get() = daemonGlobals.daemonConfig.supremaDriverConfig
	/**
	 * One executor thread unless configured.
	 */
	override val numExecutorThreads get() = driverConfig.numExecutorThreads ?: 1

	override val driverManagedStateDistributorToUse get() = integrationDriver.driverManagedStateDistributor

	/**
	 * A door is claimed only while its parent controller is managed by the integration driver.
	 */
	override fun claim(door: Door, operation: String): Boolean {
		val physicalParentUnid = door.physicalParent?.unid
		if (physicalParentUnid == null) {
			logger.warn(logPrefix(door) + "claim: door.physicalParent is null")
			return false
		}
		// The door is served through its parent controller's gateway session.
		return integrationDriver.findControllerStateByUnid(physicalParentUnid) != null
	}

	override fun renew(doorState: DoorState, operation: String): Boolean {
		val physicalParentUnid = doorState.doorPhysicalParentRef?.unid
		if (physicalParentUnid == null) {
			logger.warn(doorState.logPrefix + "renew: doorState.doorPhysicalParentRef is null")
			return false
		}
		return integrationDriver.findControllerStateByUnid(physicalParentUnid) != null
	}

	/**
	 * Nothing to release: the gateway session belongs to the parent controller.
	 */
	override fun release(doorState: DoorState, operation: String) = true
	override fun release(door: Door, operation: String) = true

	// The state of the parent controller, which must be online
	private fun parentControllerState(doorState: DoorState): ControllerState {
		val ref = doorState.doorPhysicalParentRef ?: throw IllegalStateException("doorState.doorPhysicalParentRef is null")
		return try {
			// Offline parent controllers are reported as a GENERIC offline reason for the door.
			integrationDriver.getOnlineControllerStateByUnid(ref.unid!!)
		} catch (ex: ControllerOfflineException) {
			throw CommOfflineReasonException(CommOfflineReason.GENERIC, ex)
		}
	}

	// The door shares the parent controller's gateway session; the device is looked up
	// in the gateway cache, and the gateway is asked to dial the device if it is not connected
	override fun doConnect(doorState: DoorState) {
		val controllerState = parentControllerState(doorState)
		// The externalId must parse as an Int; it is the gateway's deviceID.
		val deviceId = doorState.doorRef.externalId?.toIntOrNull()
			?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "door has no numeric externalId (gateway deviceID)")
		val api = controllerState.api
		doorState.api = api
		val cache = controllerState.cache
		doorState.cache = cache
		doorState.domain2api = controllerState.domain2api
		// The extension is replaced only when the deviceId changes, so its per-device state
		// survives a reconnect to the same device.
		if (doorState.ext?.deviceId != deviceId) {
			doorState.ext = SupremaDoorStateExtension(deviceId)
		}
		val device = cache.getDevice(deviceId)
		if (device != null && SupremaApiCache.isConnected(device.status)) {
			// (Re-)enable event monitoring on every connect
			if (!integrationDriver.enableMonitoring(controllerState, deviceId)) {
				throw CommOfflineReasonException(CommOfflineReason.GENERIC, "gateway did not enable event monitoring for deviceId=$deviceId")
			}
			logger.info(doorState.logPrefix + "doConnect: deviceId=$deviceId is ${device.status} at gateway (parent=${doorState.doorPhysicalParentRef})")
			return
		}
		// Not connected (or not known). If we hold its configured address, ask the
		// gateway to keep dialing the device.
		doorState.doorAddress?.takeIf { it.isNotBlank() }?.let {
			// Only if the device is unknown or meant to be dialed by the gateway
			if (device == null || device.connectionMode == ConnectionMode.SERVER_TO_DEVICE) {
				requestAsyncConnection(doorState, controllerState, api, deviceId, it)
			}
		}
		// Always offline here, even after the request: the door comes online through a later
		// connect, such as the one gatewayDeviceStatusChanged starts when the device connects.
		throw CommOfflineReasonException(CommOfflineReason.NETWORK, "deviceId=$deviceId is ${device?.status ?: "unknown to the gateway"}")
	}

	// Asks the gateway to keep dialing the device, at most once per device per gateway session
	private fun requestAsyncConnection(doorState: DoorState, controllerState: ControllerState, api: SupremaApi, deviceId: Int, address: String) {
		val requested = controllerState.ext.asyncConnectionsRequested
		// add() returns false when the deviceId is already present, so repeated connect attempts
		// do not re-send the request.
		if (!requested.add(deviceId)) {
			// Already asked since the gateway session came up
			return
		}
		// Port fallback order: the door's own port if nonzero, then the driver config, then 51211.
		val devicePort = doorState.doorPort?.takeIf { it != 0 } ?: driverConfig.defaultDevicePort ?: 51211
		logger.info(doorState.logPrefix + "requestAsyncConnection: deviceId=$deviceId is not connected at the gateway, asking it to keep dialing $address:$devicePort")
		try {
			api.addAsyncConnections(listOf(AsyncConnectInfo.newBuilder()
				.setDeviceID(deviceId).setIPAddr(address).setPort(devicePort).setUseSSL(false).build()))
		} catch (ex: SupremaApiInvocationException) {
			// Forgetting the deviceId on failure lets the next connect attempt ask the gateway
			// again.
			requested.remove(deviceId)
			throw CommOfflineReasonException(integrationDriver.gatewayCommOfflineReason(ex), ex)
		}
	}

	// Called when the gateway reports that a door's device connected or disconnected
	fun gatewayDeviceStatusChanged(doorUnid: Int, connected: Boolean, commOfflineReason: CommOfflineReason) {
		val doorState = findDoorStateByUnid(doorUnid) ?: return
		if (connected) {
			// Reconcile right away
			connectNow(doorUnid)
		} else {
			// Runs on the door's executor, keyed by doorUnid, so it is ordered with the door's
			// other work. The state is looked up again because it may have changed by then.
			getExecutor().submit(doorUnid, doorState.logPrefix, Runnable {
				val ds = findDoorStateByUnid(doorUnid) ?: return@Runnable
				// A door already offline is not reported offline a second time.
				if (!ds.connected) return@Runnable
				logger.info(ds.logPrefix + "gatewayDeviceStatusChanged: the gateway reports the device disconnected ($commOfflineReason)")
				ds.connected = false
				// The attempt counter starts over, since this disconnect came from the gateway
				// rather than a failed attempt.
				ds.connectionAttempts = 0
				ds.lastConnectionExceptionString = null
				ds.lastConnectionExceptionCommOfflineReason = commOfflineReason
				reportOffline(ds, commOfflineReason)
			})
		}
	}

	// The door stays online while the parent controller's gateway session is the one it
	// connected with and the gateway reports its device as connected.
	override fun doMaintainConnect(doorState: DoorState) {
		val parentUnid = doorState.doorPhysicalParentRef?.unid
			?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "no parent controller")
		val controllerState = integrationDriver.findControllerStateByUnid(parentUnid)
			?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "parent controller is not managed by the driver")
		// Compared by identity: a reconnected gateway session gets a new api object, and the door
		// must reconnect through it.
		if (!controllerState.connected || controllerState.api !== doorState.api) {
			throw CommOfflineReasonException(CommOfflineReason.GENERIC, "gateway session is offline or was replaced")
		}
		val deviceId = doorState.ext?.deviceId
			?: throw CommOfflineReasonException(CommOfflineReason.GENERIC, "no deviceId")
		val device = doorState.cache?.getDevice(deviceId)
		if (device == null || !SupremaApiCache.isConnected(device.status)) {
			throw CommOfflineReasonException(CommOfflineReason.NETWORK, "deviceId=$deviceId is ${device?.status ?: "unknown to the gateway"}")
		}
		// (Re-)enable event monitoring
		if (!integrationDriver.enableMonitoring(controllerState, deviceId)) {
			throw CommOfflineReasonException(CommOfflineReason.GENERIC, "gateway did not enable event monitoring for deviceId=$deviceId")
		}
	}

	// A connected gateway may serve doors that could not be added before.
	fun parentControllerConnected() {
		addDoorStatesNow()
	}

	fun parentControllerRemoved(controllerUnid: Int) {
		// Clear the comm state of the doors behind the removed controller
		val dbSess = dbFacade.openSession()
		try {
			val doors = dbSess.createCriteria(Door::class.java)
				.createAlias("physicalParent", "parent")
				.add(Restrictions.eq("parent.unid", controllerUnid))
				.add(Restrictions.eq("devPlatform", DevPlatform.SUPREMA))
				.list()
			for (door in doors) {
				door as Door
				// The comm state is cleared (null) rather than set to offline, since no controller
				// serves these doors any more.
				dbFacade.changeDevAspectState(logPrefix(door), dbSess, door, CommStateDelta(null), CommEncryptionStateDelta(null))
			}
			DbFacade.flushAndCommitIfTransactionActive(dbSess)
		} catch (ex: HibernateException) {
			logger.warn("parentControllerRemoved: controller unid=$controllerUnid: $ex")
		} finally {
			dbFacade.closeSession(dbSess)
		}
	}

	override fun reportOnline(doorState: DoorState) {
		val deviceId = doorState.ext?.deviceId
		// -1 is passed when no deviceId is known. Only TLS_CONNECTED counts as encrypted; any
		// other status, or none, is reported as UNENCRYPTED.
		val status = doorState.cache?.getDevice(deviceId ?: -1)?.status
		dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid,
			CommStateDelta(CommState.ONLINE, EvtBuilder(EvtCode.DOOR_ONLINE)),
			CommEncryptionStateDelta(if (status == Status.TLS_CONNECTED) CommEncryptionState.ENCRYPTED else CommEncryptionState.UNENCRYPTED))
		// The door is connected at the gateway now: let the integration driver backfill for it.
		val controllerUnid = doorState.doorPhysicalParentRef?.unid
		// The backfill needs both IDs; without them it is skipped.
		if (deviceId != null && controllerUnid != null) {
			integrationDriver.backfillAfterDoorConnect(controllerUnid, deviceId)
		}
	}

	override fun reportOffline(doorState: DoorState, commOfflineReason: CommOfflineReason?) {
		dbFacade.changeDevAspectState(doorState.logPrefix, doorState.doorUnid,
			CommStateDelta(CommState.OFFLINE, EvtBuilder(EvtCode.DOOR_OFFLINE)),
			CommOfflineReasonDelta(commOfflineReason))
	}

	// Nothing to load per door.
	override fun doLoadCache(doorState: DoorState) {
	}

	// Re-asserts what the sync depends on: door 1 and the always-access group on the
	// device, then the time settings.
	override fun doConnectSync(doorState: DoorState) {
		val api = doorState.api ?: return
		val ext = doorState.ext ?: return
		if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "doConnectSync: deviceId=${ext.deviceId}")
		// The on-device flags are cleared so that the ensure* calls below query and add again
		// instead of trusting what was true before the disconnect.
		ext.schedsOnDevice.clear()
		ext.alwaysAccessGroupOnDevice = false
		ext.doorDefinedOnDevice = false
		try {
			ensureDoorDefined(doorState, api)
			ensureAlwaysAccessGroup(doorState, api)
		} catch (ex: SupremaApiInvocationException) {
			throw CommOfflineReasonException(integrationDriver.gatewayCommOfflineReason(ex), ex)
		}
		// Outside the try: pushTimeSettings handles its own API failures, so a time-setting
		// failure never takes the door offline.
		pushTimeSettings(doorState, api, doorState.defaultTimeZone)
	}

	// Pushes the time zone (TimeConfig and DstConfig) and the current time to the
	// device; the default zone is used when none or an unknown one is given.
	private fun pushTimeSettings(doorState: DoorState, api: SupremaApi, timeZoneId: String?) {
		val ext = doorState.ext ?: return
		val domain2api = doorState.domain2api ?: return
		val timeZone = try {
			// forID throws IllegalArgumentException for an unknown ID; a null ID goes straight to
			// the default zone.
			timeZoneId?.let { DateTimeZone.forID(it) } ?: DateTimeZone.getDefault()
		} catch (ex: IllegalArgumentException) {
			logger.warn(doorState.logPrefix + "pushTimeSettings: unknown time zone '$timeZoneId', using ${DateTimeZone.getDefault().id}: $ex")
			DateTimeZone.getDefault()
		}
		// One timestamp feeds all three calls, so the zone config, DST config and clock agree.
		val now = System.currentTimeMillis()
		try {
			api.setTimeConfig(ext.deviceId, domain2api.toTimeConfig(timeZone, now))
			api.setDstConfig(ext.deviceId, domain2api.toDstConfig(timeZone, now))
			// The device clock is set in whole seconds since the epoch.
			api.setTime(ext.deviceId, now / 1000)
			logger.info(doorState.logPrefix + "pushTimeSettings: deviceId=${ext.deviceId} zone=${timeZone.id}" +
				" standardOffset=${timeZone.getStandardOffset(now) / 1000}s dst=${timeZone.getOffset(now) != timeZone.getStandardOffset(now)}")
		} catch (ex: SupremaApiInvocationException) {
			// Best-effort: failures are only logged.
			logger.warn(doorState.logPrefix + "pushTimeSettings: deviceId=${ext.deviceId}: $ex")
		}
	}

	// Adds door 1 to the device unless it is already defined there.
	private fun ensureDoorDefined(doorState: DoorState, api: SupremaApi) {
		val ext = doorState.ext ?: return
		if (ext.doorDefinedOnDevice) return
		val domain2api = doorState.domain2api ?: return
		val doors = api.getDoors(ext.deviceId)
		// Door ID 1 is the only door this driver uses on a device; unlock, lock and access levels
		// all target it.
		val hasDoor1 = doors.any { it.doorID == 1 }
		if (!hasDoor1) {
			val name = doorState.doorRef.name ?: "Z9 door"
			logger.info(doorState.logPrefix + "ensureDoorDefined: deviceId=${ext.deviceId} has ${doors.size} door(s), adding door 1 '$name'")
			api.addDoors(ext.deviceId, listOf(domain2api.toDefaultDoorInfo(1, name, ext.deviceId)))
		}
		// Set only after the device is known to have door 1, so a failed getDoors or addDoors is
		// retried on the next connect sync.
		ext.doorDefinedOnDevice = true
	}

	// Access level/group 1 grant access at all times.
	private fun ensureAlwaysAccessGroup(doorState: DoorState, api: SupremaApi) {
		val ext = doorState.ext ?: return
		if (ext.alwaysAccessGroupOnDevice) return
		val domain2api = doorState.domain2api ?: return
		// Level and group are added on each connect sync because the flag was cleared. The flag is
		// only set after both calls succeed.
		api.addAccessLevels(ext.deviceId, listOf(domain2api.toAlwaysAccessLevel()))
		api.addAccessGroups(ext.deviceId, listOf(domain2api.toAlwaysAccessGroup()))
		ext.alwaysAccessGroupOnDevice = true
		if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "ensureAlwaysAccessGroup: deviceId=${ext.deviceId}: level/group 1 in place")
	}

	// Makes sure the sched exists on the device, with the access level and access group
	// through which cards are pointed at it (same ID in all three name-spaces). Returns the
	// access group ID.
	private fun ensureSchedOnDevice(doorState: DoorState, api: SupremaApi, sched: Sched, force: Boolean): Int {
		val ext = doorState.ext ?: throw IllegalStateException("ext is null")
		val domain2api = doorState.domain2api ?: throw IllegalStateException("domain2api is null")
		val schedUnid = sched.unid!!
		// The group ID is needed whether or not the sched is already on the device.
		val groupId = Domain2Suprema.accessGroupIdFor(schedUnid)
		// force bypasses the set, so a changed sched is re-sent even though its ID is already
		// known here.
		if (!force && ext.schedsOnDevice.contains(schedUnid)) {
			return groupId
		}
		val scheduleId = Domain2Suprema.scheduleIdFor(schedUnid)
		val levelId = Domain2Suprema.accessLevelIdFor(schedUnid)
		val scheduleInfo = domain2api.toScheduleInfo(sched, scheduleId)
		logger.info(doorState.logPrefix + "ensureSchedOnDevice: deviceId=${ext.deviceId}: ${Logging.toRefString(sched)} -> schedule/level/group $scheduleId")
		// Added in reference order (schedule, then level, then group), the reverse of
		// removeSchedFromDevice.
		api.addSchedules(ext.deviceId, listOf(scheduleInfo))
		api.addAccessLevels(ext.deviceId, listOf(domain2api.toAccessLevel(levelId, scheduleInfo.name, 1 /* door */, scheduleId)))
		api.addAccessGroups(ext.deviceId, listOf(domain2api.toAccessGroup(groupId, scheduleInfo.name, levelId)))
		// Recorded only after all three adds succeeded; a failure leaves it absent, so it is
		// retried on the next use.
		ext.schedsOnDevice.add(schedUnid)
		return groupId
	}

	// Removes the sched's access group, access level and schedule from the device, in that
	// order - an access group references a level, and an access level references a schedule.
	// Entries that are not found are ignored.
	private fun removeSchedFromDevice(doorState: DoorState, api: SupremaApi, schedUnid: Int) {
		val ext = doorState.ext ?: return
		logger.info(doorState.logPrefix + "removeSchedFromDevice: deviceId=${ext.deviceId}: sched unid=$schedUnid")
		val deleters = listOf<() -> Unit>(
			{ api.deleteAccessGroups(ext.deviceId, listOf(Domain2Suprema.accessGroupIdFor(schedUnid))) },
			{ api.deleteAccessLevels(ext.deviceId, listOf(Domain2Suprema.accessLevelIdFor(schedUnid))) },
			{ api.deleteSchedules(ext.deviceId, listOf(Domain2Suprema.scheduleIdFor(schedUnid))) }
		)
		for (deleter in deleters) {
			try {
				deleter()
			} catch (ex: SupremaApiInvocationException) {
				// NOT_FOUND is tolerated so an earlier partial removal can be completed. Any other
				// error aborts and leaves the sched in schedsOnDevice.
				if (isNotFound(ex)) {
					if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "removeSchedFromDevice: sched unid=$schedUnid: $ex")
				} else {
					throw ex
				}
			}
		}
		// Reached only when every deleter succeeded or found nothing.
		ext.schedsOnDevice.remove(schedUnid)
	}

	override fun domain2ApiUpdate(doorState: DoorState, taskElement: ApiSyncTaskElement, dbSess: Session) {
		// A null object leaves apiUpdate unset, which executeSyncTaskElement treats as "no longer
		// a door cred".
		val obj = taskElement.obj ?: return
		when (taskElement.syncObjType) {
			SyncObjType.CRED -> {
				// Suprema users are enrolled per CredHolder, not per cred: the cred's
				// sync-state is keyed by the cred but tagged with its holder's Suprema
				// user ID, which makes a re-home detectable later (the old holder's user
				// is then recomputed along with the new one's).
				val cred = obj as Cred
				val credHolderUnid = cred.credHolder?.unid
				if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiUpdate: CRED ${cred.unid} (holder=$credHolderUnid)")
				// Null when the cred has no holder; executeSyncTaskElement then finds no previous
				// user to recompute.
				taskElement.syncUpdateSpec.remoteTag = credHolderUnid?.let { Domain2Suprema.userIdFor(it) }
				taskElement.apiUpdate = cred
			}
			SyncObjType.CRED_HOLDER -> {
				// The Suprema user is built from the holder and its creds: re-sync its creds.
				val credHolder = obj as CredHolder
				if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiUpdate: CRED_HOLDER ${credHolder.unid} - re-syncing its creds")
				rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnidsReferencedByCredHolder(credHolder), dbSess)
			}
			SyncObjType.PRIV -> {
				// Other priv kinds do not affect this door and are ignored.
				if (obj is DoorAccessPriv) {
					// Re-sync the creds that reference the priv.
					if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiUpdate: PRIV ${obj.unid} - re-syncing referenced creds")
					rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnidsReferencedByPriv(obj), dbSess)
				}
			}
			SyncObjType.SCHED -> {
				// Export the sched itself, and ripple out to the creds for which this sched
				// is a factor.
				val sched = obj as Sched
				if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiUpdate: SCHED ${sched.unid} - pushing and re-syncing referenced creds")
				taskElement.apiUpdate = sched
				rewindObjVersionToForceSync(doorState, SyncObjType.CRED, credUnidsReferencedBySched(sched), dbSess)
			}
			SyncObjType.DEV -> {
				// A change to this door may change its time zone: the time zone ID as
				// apiUpdate makes executeSyncTaskElement() re-push the time settings.
				if (obj is Door && obj.unid == doorState.doorUnid) {
					if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiUpdate: DEV Door ${obj.unid} - time zone may have changed")
					// Falls back to the default zone's ID when the door has none.
					taskElement.apiUpdate = DbFacade.getTimeZone(obj, DateTimeZone.getDefault().id)
				}
			}
			else -> if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiUpdate: ${taskElement.syncObjType} - not handled by door driver")
		}
	}

	override fun domain2ApiDelete(doorState: DoorState, taskElement: ApiSyncTaskElement, dbSess: Session) {
		when (taskElement.syncObjType) {
			SyncObjType.CRED, SyncObjType.CRED_HOLDER, SyncObjType.SCHED -> {
				if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiDelete: ${taskElement.syncObjType} ${taskElement.objUnid}" +
					" (remoteTag=${taskElement.syncStateElement.remoteTag})")
				// The same unid serves as the delete marker for all three types.
				taskElement.apiDelete = taskElement.objUnid
			}
			else -> if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "domain2ApiDelete: ${taskElement.syncObjType} - not handled by door driver")
		}
	}

	override fun executeSyncTaskElement(doorState: DoorState, taskElement: ApiSyncTaskElement) {
		val api = doorState.api ?: throw IllegalStateException("API is null")
		val ext = doorState.ext ?: throw IllegalStateException("ext is null")
		when (taskElement.syncObjType) {
			SyncObjType.CRED -> {
				// Set by domain2ApiDelete to the cred's unid.
				val deletedCredUnid = taskElement.apiDelete
				if (deletedCredUnid != null) {
					// The cred is gone from the db - only the Suprema user ID saved with its
					// old sync-state entry tells us which user is affected now: recompute
					// that user's record to re-derive access by querying the remaining db.
					val holderUserId = taskElement.syncStateElement.remoteTag
					val credHolderUnid = Domain2Suprema.credHolderUnidFor(holderUserId)
					if (credHolderUnid == null) {
						logger.warn(doorState.logPrefix + "executeSyncTaskElement: CRED $deletedCredUnid deleted but its user is unknown (remoteTag=$holderUserId); nothing removed from deviceId=${ext.deviceId}")
						return
					}
					logger.info(doorState.logPrefix + "executeSyncTaskElement: CRED $deletedCredUnid deleted, re-pushing user $holderUserId to deviceId=${ext.deviceId}")
					pushCredHolderToDevice(doorState, api, credHolderUnid)
					return
				}
				val apiUpdate = taskElement.apiUpdate
				if (apiUpdate == null) {
					// The cred no longer counts for this door: recompute its former user.
					val prevCredHolderUnid = Domain2Suprema.credHolderUnidFor(taskElement.syncStateElement.remoteTag)
					if (prevCredHolderUnid != null) {
						logger.info(doorState.logPrefix + "executeSyncTaskElement: CRED ${taskElement.objUnid} no longer a door cred, re-pushing user" +
							" ${Domain2Suprema.userIdFor(prevCredHolderUnid)} to deviceId=${ext.deviceId}")
						pushCredHolderToDevice(doorState, api, prevCredHolderUnid)
					}
					return
				}
				val cred = apiUpdate as? Cred ?: return
				val credHolderUnid = cred.credHolder?.unid
				// A cred re-homed to another holder leaves access behind in its old user on
				// this device.
				val prevCredHolderUnid = Domain2Suprema.credHolderUnidFor(taskElement.syncStateElement.remoteTag)
				// A null prevCredHolderUnid (no tag yet) means the cred was never pushed under
				// another holder.
				if (prevCredHolderUnid != null && prevCredHolderUnid != credHolderUnid) {
					logger.info(doorState.logPrefix + "executeSyncTaskElement: CRED ${cred.unid} moved from user" +
						" ${Domain2Suprema.userIdFor(prevCredHolderUnid)}, re-pushing it to deviceId=${ext.deviceId}")
					pushCredHolderToDevice(doorState, api, prevCredHolderUnid)
				}
				if (credHolderUnid == null) {
					// Suprema users are CredHolders: a cred without one has no user.
					if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "executeSyncTaskElement: CRED ${cred.unid} has no CredHolder; Suprema users are CredHolders, skipping")
					return
				}
				logger.info(doorState.logPrefix + "executeSyncTaskElement: CRED ${cred.unid}: pushing user ${Domain2Suprema.userIdFor(credHolderUnid)} to deviceId=${ext.deviceId}")
				pushCredHolderToDevice(doorState, api, credHolderUnid)
			}
			SyncObjType.CRED_HOLDER -> {
				// A holder update needs nothing here: domain2ApiUpdate already rewound its creds,
				// and each cred re-pushes the user.
				if (taskElement.apiDelete != null) {
					val userId = Domain2Suprema.userIdFor(taskElement.objUnid)
					logger.info(doorState.logPrefix + "executeSyncTaskElement: CRED_HOLDER ${taskElement.objUnid} deleted, deleting user $userId from deviceId=${ext.deviceId}")
					deleteUser(doorState, api, userId)
				}
			}
			SyncObjType.SCHED -> {
				if (taskElement.apiDelete != null) {
					// Users in this sched's group would keep its (now meaningless) group: push
					// each of them again before the definitions disappear.
					repushUsersInAccessGroup(doorState, api, Domain2Suprema.accessGroupIdFor(taskElement.objUnid))
					removeSchedFromDevice(doorState, api, taskElement.objUnid)
					return
				}
				if (taskElement.apiUpdate == null) return
				// A sched not yet on the device is pushed when a user first needs it, via
				// ensureSchedOnDevice.
				if (!ext.schedsOnDevice.contains(taskElement.objUnid)) {
					// Never pushed to this device: nothing to refresh
					if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "executeSyncTaskElement: SCHED ${taskElement.objUnid} not on deviceId=${ext.deviceId}, nothing to refresh")
					return
				}
				// Re-push the sched as it is now in the database.
				val dbSess = dbFacade.openSessionNoCache()
				try {
					// A sched missing from the database is left to the delete task.
					val fullSched = dbSess.get(Sched::class.java, taskElement.objUnid) ?: return
					try {
						ensureSchedOnDevice(doorState, api, fullSched, true)
					} catch (ex: SkipDomainObjectException) {
						// Not representable any more: take it off the device.
						logger.info(doorState.logPrefix + "executeSyncTaskElement: SCHED ${fullSched.unid}: not representable on device: $ex")
						removeSchedFromDevice(doorState, api, fullSched.unid!!)
					}
				} finally {
					dbFacade.closeSession(dbSess)
				}
			}
			SyncObjType.DEV -> {
				// A time-zone change of this door: re-push the device's time settings.
				val timeZoneId = taskElement.apiUpdate as? String ?: return
				pushTimeSettings(doorState, api, timeZoneId)
			}
			else -> if (logger.isTraceEnabled) logger.trace(doorState.logPrefix + "executeSyncTaskElement: ${taskElement.syncObjType} - not handled by door driver")
		}
	}

	private fun repushUsersInAccessGroup(doorState: DoorState, api: SupremaApi, groupId: Int) {
		val ext = doorState.ext ?: return
		// An empty user list returns early, so getUsers is never called with no IDs.
		val userIds = api.getUserList(ext.deviceId).map { it.id }
		if (userIds.isEmpty()) {
			return
		}
		for (user in api.getUsers(ext.deviceId, userIds)) {
			if (!user.accessGroupIDsList.contains(groupId)) {
				continue
			}
			// Device users whose ID maps to no CredHolder are left alone.
			val credHolderUnid = Domain2Suprema.credHolderUnidFor(user.hdr.id) ?: continue
			logger.info(doorState.logPrefix + "repushUsersInAccessGroup: user ${user.hdr.id} is in group $groupId, recomputing")
			pushCredHolderToDevice(doorState, api, credHolderUnid)
		}
	}

	private fun isNotFound(ex: SupremaApiInvocationException): Boolean =
		ex.grpcStatusCode == io.grpc.Status.Code.NOT_FOUND

	private fun deleteUser(doorState: DoorState, api: SupremaApi, userId: String) {
		val ext = doorState.ext ?: return
		try {
			api.deleteUsers(ext.deviceId, listOf(userId))
		} catch (ex: SupremaApiInvocationException) {
			if (isNotFound(ex)) {
				logger.info(doorState.logPrefix + "deleteUser: user $userId on deviceId=${ext.deviceId}: $ex")
			} else {
				throw ex
			}
		}
	}

	private fun scheduleBoundaryResync(doorState: DoorState, credUnid: Int, atMillis: Long) {
		val ext = doorState.ext ?: return
		// A task already armed for exactly this time is not armed a second time.
		if (ext.boundaryResyncAt[credUnid] == atMillis) {
			return
		}
		ext.boundaryResyncAt[credUnid] = atMillis
		scheduleBoundaryTask(doorState, credUnid, atMillis)
	}

	// Re-syncs the cred once its access boundary has passed; waits longer than
	// MAX_BOUNDARY_DELAY_SECS are split into a chain of checks.
	private fun scheduleBoundaryTask(doorState: DoorState, credUnid: Int, atMillis: Long) {
		val doorUnid = doorState.doorUnid
		// Integer division drops the fraction, so one second is added to wake after the boundary,
		// not before it. The result is clamped to 1..MAX_BOUNDARY_DELAY_SECS. Example: a boundary
		// 90.5 s away gives 90 + 1 = 91 s. One already past gives 1 s, and one three days away
		// gives 86400 s, after which the task re-arms itself.
		val delaySecs = ((atMillis - System.currentTimeMillis()) / 1000 + 1).coerceIn(1, MAX_BOUNDARY_DELAY_SECS.toLong()).toInt()
		if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "scheduleBoundaryTask: cred unid=$credUnid boundary at $atMillis, next check in ${delaySecs}s")
		getExecutor().schedule(doorUnid, doorState.logPrefix, Runnable {
			val ds = findDoorStateByUnid(doorUnid) ?: return@Runnable
			val ext = ds.ext ?: return@Runnable
			// Only the most recently scheduled boundary of the cred acts.
			if (ext.boundaryResyncAt[credUnid] != atMillis) {
				return@Runnable
			}
			// Only reached when the wait was capped at MAX_BOUNDARY_DELAY_SECS; the chain
			// continues with the same atMillis.
			if (System.currentTimeMillis() < atMillis) {
				// Not due yet: check again later.
				scheduleBoundaryTask(ds, credUnid, atMillis)
				return@Runnable
			}
			// The entry is dropped before the connected check, so an offline door forgets this
			// boundary rather than firing it later.
			ext.boundaryResyncAt.remove(credUnid)
			if (!ds.connected) {
				return@Runnable
			}
			logger.info(ds.logPrefix + "boundary passed for cred unid=$credUnid, recomputing its holder's user")
			rewindObjVersionToForceSync(ds, SyncObjType.CRED, setOf(credUnid))
		}, delaySecs, TimeUnit.SECONDS)
	}

	// Recomputes the holder's Suprema user from its creds with access to this door and
	// enrolls it, or deletes the user when no such cred remains.
	private fun pushCredHolderToDevice(doorState: DoorState, api: SupremaApi, credHolderUnid: Int) {
		val ext = doorState.ext ?: throw IllegalStateException("ext is null")
		val domain2api = doorState.domain2api ?: throw IllegalStateException("domain2api is null")
		val userId = Domain2Suprema.userIdFor(credHolderUnid)
		val dbSess = dbFacade.openSessionNoCache()
		try {
			// If the door is gone from the database, nothing on the device is changed.
			val door = dbSess.get(Door::class.java, doorState.doorUnid)
			if (door == null) {
				logger.warn(doorState.logPrefix + "pushCredHolderToDevice: Door ${doorState.doorUnid} not found in database")
				return
			}
			val credHolder = dbSess.get(CredHolder::class.java, credHolderUnid)
			if (credHolder == null) {
				// The CredHolder is gone from the database, so the device shouldn't have
				// its user either.
				logger.info(doorState.logPrefix + "pushCredHolderToDevice: CredHolder $credHolderUnid no longer exists, deleting user $userId from deviceId=${ext.deviceId}")
				deleteUser(doorState, api, userId)
				return
			}
			val now = DateTime.now()
			// Evaluate every cred separately. Only creds with actual access to this door
			// make it onto the device.
			val accessCreds = ArrayList<Cred>()
			// Sorted and free of duplicates: two creds in the same sched contribute its group
			// once.
			val unionGroupIds = TreeSet<Int>()
			var firstPin: String? = null
			for (cred in credHolder.creds) {
				try {
					domain2api.checkCredSyncable(cred)
					val access = SchedsOrAlways.getAccessGrantedScheds(cred, door, now)
					if (access.isNever) {
						if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "pushCredHolderToDevice: ${Logging.toRefString(cred)}: no access to this door")
						continue
					}
					val credGroupIds = TreeSet<Int>()
					if (access.always) {
						ensureAlwaysAccessGroup(doorState, api)
						// Group 1 is the always-access group set up by ensureAlwaysAccessGroup.
						credGroupIds.add(1)
					} else {
						for (schedUnid in access.schedUnids) {
							val sched = dbSess.get(Sched::class.java, schedUnid) ?: continue
							try {
								// Without force, a sched already on the device is reused without
								// API calls.
								credGroupIds.add(ensureSchedOnDevice(doorState, api, sched, false))
							} catch (ex: SkipDomainObjectException) {
								// The sched cannot be represented on the device: it just
								// does not count for this cred.
								logger.info(doorState.logPrefix + "pushCredHolderToDevice: ${Logging.toRefString(cred)}: ${Logging.toRefString(sched)} not representable on device: $ex")
							}
						}
					}
					if (credGroupIds.isEmpty()) {
						// Access was granted, but none of the scheds are representable on the device.
						continue
					}
					unionGroupIds.addAll(credGroupIds)
					accessCreds.add(cred)
					if (firstPin == null) {
						// The PIN comes from the first access cred that has a nonblank one, in the
						// order of credHolder.creds.
						firstPin = cred.cardPin?.pin?.takeIf { it.isNotBlank() }
					}
				} catch (ex: SkipDomainObjectException) {
					// Unrepresentable creds are skipped - representable creds get through.
					if (logger.isDebugEnabled) logger.debug(doorState.logPrefix + "pushCredHolderToDevice: ${Logging.toRefString(cred)}: $ex")
				}
			}
			// Each future access boundary of a cred schedules a re-sync at that time.
			val nowMillis = now.millis
			// All creds are scanned, not just accessCreds, so a cred with no access now still gets
			// a re-sync when its access starts.
			for (cred in credHolder.creds) {
				for (boundaryMillis in domain2api.futureBoundaries(cred, nowMillis)) {
					scheduleBoundaryResync(doorState, cred.unid!!, boundaryMillis)
				}
			}
			if (accessCreds.isEmpty()) {
				// No access to this door remains for this user on this device: remove it.
				logger.info(doorState.logPrefix + "pushCredHolderToDevice: ${Logging.toRefString(credHolder)} has no cred with access to this door," +
					" deleting user $userId from deviceId=${ext.deviceId}")
				deleteUser(doorState, api, userId)
				return
			}
			// One PIN, one PinHash for the whole user - from the first cred that has one.
			val pinHash = firstPin?.let {
				try {
					api.getPinHash(it)
				} catch (ex: SupremaApiInvocationException) {
					logger.warn(doorState.logPrefix + "pushCredHolderToDevice: getPinHash failed, enrolling without PIN: $ex")
					null
				}
			}
			val faces = toFaceDataList(doorState, api, credHolder)
			val userInfo = try {
				domain2api.toUserInfo(credHolder, accessCreds, unionGroupIds, pinHash, faces)
			} catch (ex: SkipDomainObjectException) {
				// The user cannot be represented: removal is the safe outcome.
				logger.info(doorState.logPrefix + "pushCredHolderToDevice: ${Logging.toRefString(credHolder)}: $ex; deleting user $userId from deviceId=${ext.deviceId}")
				deleteUser(doorState, api, userId)
				return
			}
			logger.info(doorState.logPrefix + "pushCredHolderToDevice: enrolling user $userId '${userInfo.name}' with ${userInfo.cardsCount} card(s)," +
				" ${faces.size} face(s), groups=$unionGroupIds, pin=${pinHash != null} on deviceId=${ext.deviceId}")
			// Enrollment carries the union of all access creds' groups, so the user's access is
			// the combination of its creds.
			api.enrollUsers(ext.deviceId, listOf(userInfo), true)
		} finally {
			dbFacade.closeSession(dbSess)
		}
	}

	// The holder's face images, normalized by the device, if the device supports faces.
	// Images that fail to normalize are skipped.
	private fun toFaceDataList(doorState: DoorState, api: SupremaApi, credHolder: CredHolder): List<FaceData> {
		val ext = doorState.ext ?: return emptyList()
		val domain2api = doorState.domain2api ?: return emptyList()
		val capability = doorState.cache?.getCapability(ext.deviceId)
		// Without a known capability, faces are not sent.
		if (capability == null || !capability.faceSupported) {
			return emptyList()
		}
		val images = domain2api.faceImages(credHolder)
		if (images.isEmpty()) {
			return emptyList()
		}
		val result = ArrayList<FaceData>()
		for (image in images) {
			try {
				val warped = api.normalizeFace(ext.deviceId, ByteString.copyFrom(image))
				// An empty normalized image is skipped, like one that failed to normalize.
				if (warped.isEmpty()) {
					logger.warn(doorState.logPrefix + "toFaceDataList: deviceId=${ext.deviceId} returned an empty normalized image for ${Logging.toRefString(credHolder)}, skipping that face")
					continue
				}
				// result.size is the index, so the faces that made it get consecutive indices 0,
				// 1, 2… with no gap for skipped images.
				result.add(domain2api.toFaceData(result.size, warped))
			} catch (ex: SupremaApiInvocationException) {
				logger.warn(doorState.logPrefix + "toFaceDataList: deviceId=${ext.deviceId} could not normalize a face image for ${Logging.toRefString(credHolder)}: $ex")
			}
		}
		return result
	}

	fun doDoorMomentaryUnlock_singleDev(sessionHolder: SessionHolder, door: Door, params: DoorMomentaryUnlockDevActionParams?) {
		val doorRef = DoorRef(door)
		if (!doorServicedByThisDriver(door)) {
			throw IllegalArgumentException("Door not serviced by this driver: $doorRef")
		}
		if (door.externalId.isNullOrBlank()) {
			throw IllegalStateException("No externalId: $doorRef")
		}
		// The unlock runs on the door's executor; failures there are only logged.
		val strikeSecs = (params?.strikeTime?.takeIf { it > 0 }
			?: door.doorConfig?.strikeTime?.takeIf { it > 0 }
			?: 3)
		getExecutor().submit(door.unid!!, logPrefix(door), DoorMomentaryUnlockTask(doorRef, strikeSecs))
	}

	inner class DoorMomentaryUnlockTask(private val doorRef: DoorRef, private val strikeSecs: Int) : Runnable {
		override fun run() {
			var logPrefix = ""
			try {
				val doorState = getOnlineDoorStateByUnid(doorRef.unid!!)
				logPrefix = doorState.logPrefix
				val api = doorState.api!!
				val ext = doorState.ext!!
				logger.info(logPrefix + "DoorMomentaryUnlockTask: deviceId=${ext.deviceId} unlocking door 1 for ${strikeSecs}s")
				api.unlockDoors(ext.deviceId, listOf(1), 4 /* RELAY_LOCK */, strikeSecs)
			} catch (ex: Exception) {
				logger.warn(logPrefix + "DoorMomentaryUnlockTask: doorRef=$doorRef: $ex", ex)
			}
		}
	}

	fun doDoorModeChange_singleDev(sessionHolder: SessionHolder, door: Door, params: DoorModeDevActionParams) {
		val doorRef = DoorRef(door)
		if (!doorServicedByThisDriver(door)) {
			throw IllegalArgumentException("Door not serviced by this driver: $doorRef")
		}
		if (door.externalId.isNullOrBlank()) {
			throw IllegalStateException("No externalId: $doorRef")
		}
		// null resets the door to its default mode.
		val desiredState = if (params.isResetToDefault) null else params.doorMode?.getStaticState()
		getExecutor().submit(door.unid!!, logPrefix(door), DoorModeChangeTask(doorRef, desiredState))
	}

	inner class DoorModeChangeTask(private val doorRef: DoorRef, private val desiredState: DoorModeStaticState?) : Runnable {
		override fun run() {
			var logPrefix = ""
			try {
				val doorState = getOnlineDoorStateByUnid(doorRef.unid!!)
				logPrefix = doorState.logPrefix
				val api = doorState.api!!
				val ext = doorState.ext!!
				logger.info(logPrefix + "DoorModeChangeTask: deviceId=${ext.deviceId} staticState=${desiredState ?: "reset"}")
				// Only the three static states and null are handled.
				when (desiredState) {
					// Lock release returns the door to ACCESS_CONTROLLED.
					null, DoorModeStaticState.ACCESS_CONTROLLED -> api.releaseDoors(ext.deviceId, listOf(1), 4 /* RELAY_LOCK */)
					DoorModeStaticState.UNLOCKED -> api.unlockDoors(ext.deviceId, listOf(1), 4 /* RELAY_LOCK */, 0 /* permanent */)
					DoorModeStaticState.LOCKED -> api.lockDoors(ext.deviceId, listOf(1), 4 /* RELAY_LOCK */, 0 /* permanent */)
				}
			} catch (ex: Exception) {
				logger.warn(logPrefix + "DoorModeChangeTask: doorRef=$doorRef: $ex", ex)
			}
		}
	}

	fun doDoorResync_singleDev(sessionHolder: SessionHolder, door: Door) {
		logger.info(logPrefix(door) + "doDoorResync_singleDev: ${DoorRef(door)}")
		doorResync_singleDev(sessionHolder, door)
	}
}
