package z9.drivers.suprema

import com.supremainc.sdk.connect.DeviceInfo
import com.supremainc.sdk.connect.StatusChange
import io.grpc.ManagedChannelBuilder
import io.grpc.stub.StreamObserver
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import org.hibernate.Session
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import z9.daemon.DaemonGlobals
import z9.db.DbFacade
import z9.drivers.ControllerOfflineException
import z9.drivers.DriverManagedStateDistributor
import z9.drivers.suprema.api.SupremaApi
import z9.drivers.suprema.api.SupremaApiInvocationException
import z9.om.dev.Dev
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode

/**
 * Shared by the package's files, hence internal.
 */
internal val logger: Logger = LoggerFactory.getLogger("z9.drivers.suprema")

// The gateway session of a controller
class ControllerState(val unid: Int, val logPrefix: String, val api: SupremaApi) {
	// Volatile, because the status stream's callbacks clear it while other threads read it.
	@Volatile var connected = false
	val cache = SupremaApiCache()
	val domain2api = Domain2Suprema()
	val ext = SupremaControllerStateExtension()
}

class SupremaControllerStateExtension {
	// The deviceIDs the gateway was asked to dial since the session came up
	val asyncConnectionsRequested: MutableSet<Int> = ConcurrentHashMap.newKeySet()
}

// Keeps a session with the G-SDK gateway of each controller (a SUPREMA Dev whose address and
// port point at the gateway); the door driver reaches its doors' devices through it.
class SupremaIntegrationDriver {
	val driverManagedStateDistributor = DriverManagedStateDistributor()
	var doorDriver: SupremaDoorDriver? = null
	private val controllerStates = ConcurrentHashMap<Int, ControllerState>()
	// The last event taken from each device's log, by deviceID; a new session goes on from it
	private val lastEventIds = ConcurrentHashMap<Int, Int>()

	fun findControllerStateByUnid(controllerUnid: Int) = controllerStates[controllerUnid]

	/**
	 * Throws when there is no session, and also while a session's stream is down.
	 */
	fun getOnlineControllerStateByUnid(controllerUnid: Int) = controllerStates[controllerUnid]?.takeIf { it.connected }
		?: throw ControllerOfflineException("controller unid=$controllerUnid has no gateway session")

	// Opens the controller's gateway session and follows the gateway's device status stream
	fun connectController(controller: Dev) {
		// Plaintext: the channel to the gateway has no TLS.
		val api = SupremaApi(ManagedChannelBuilder.forAddress(controller.address, controller.port!!).usePlaintext().build())
		val state = ControllerState(controller.unid!!, "Suprema gateway ${controller.unid}: ", api)
		// Devices and capabilities are loaded before the state is marked connected and published,
		// so a door driver that finds the state also finds its devices.
		api.getDeviceList().forEach { deviceUpdated(state, it) }
		state.connected = true
		// put returns any earlier session of the controller, which is replaced and has its channel
		// closed.
		controllerStates.put(state.unid, state)?.api?.close()
		logger.info(state.logPrefix + "connectController: ${controller.address}:${controller.port}, ${state.cache.devices.size} device(s)")
		api.subscribeStatus(object : StreamObserver<StatusChange> {
			override fun onNext(change: StatusChange) {
				// A device missing from the cache gets an entry holding only its ID and the new
				// status.
				val device = state.cache.getDevice(change.deviceID)?.toBuilder() ?: DeviceInfo.newBuilder().setDeviceID(change.deviceID)
				deviceUpdated(state, device.setStatus(change.status).build())
				// Returns from onNext; a device with no door behind this controller stops here.
				val doorUnid = withDoor(state.unid, change.deviceID) { _, door -> door.unid } ?: return
				doorDriver?.gatewayDeviceStatusChanged(doorUnid, SupremaApiCache.isConnected(change.status), CommOfflineReason.NETWORK)
			}

			override fun onError(t: Throwable) {
				logger.warn(state.logPrefix + "status stream broke: $t")
				// Any end of the stream leaves the session offline, so
				// getOnlineControllerStateByUnid throws.
				state.connected = false
			}

			override fun onCompleted() {
				state.connected = false
			}
		})
		// Told only after the session is published, so the door driver finds it.
		doorDriver?.parentControllerConnected()
	}

	// Ends the controller's gateway session
	fun removeController(controllerUnid: Int) {
		controllerStates.remove(controllerUnid)?.let {
			it.connected = false
			it.api.close()
		}
		// Called even when no session was found.
		doorDriver?.parentControllerRemoved(controllerUnid)
	}

	private fun deviceUpdated(state: ControllerState, device: DeviceInfo) {
		state.cache.devices[device.deviceID] = device
		if (SupremaApiCache.isConnected(device.status)) {
			try {
				// A failed capability call is only logged, and the device stays cached without a
				// capability.
				state.cache.capabilities[device.deviceID] = state.api.getCapability(device.deviceID)
			} catch (ex: SupremaApiInvocationException) {
				logger.warn(state.logPrefix + "deviceUpdated: no capability of deviceId=${device.deviceID}: $ex")
			}
		}
	}

	// Runs the block with the door behind the controller whose externalId is the deviceID
	private fun <T> withDoor(controllerUnid: Int, deviceId: Int, block: (Session, Door) -> T): T? {
		val dbFacade = DaemonGlobals.dbFacade
		val sess = dbFacade.openSession()
		try {
			// externalId is a string, so the deviceID is compared as a string; more than one match
			// makes uniqueResult throw.
			val door = sess.createQuery("from Door where externalId = :id and physicalParent.unid = :c", Door::class.java)
				.setParameter("id", deviceId.toString()).setParameter("c", controllerUnid).uniqueResult() ?: return null
			return block(sess, door)
		} finally {
			dbFacade.closeSession(sess)
		}
	}

	/**
	 * Returns false instead of throwing.
	 */
	fun enableMonitoring(controllerState: ControllerState, deviceId: Int): Boolean = try {
		controllerState.api.enableMonitoring(deviceId)
		true
	} catch (ex: SupremaApiInvocationException) {
		logger.warn(controllerState.logPrefix + "enableMonitoring: deviceId=$deviceId: $ex")
		false
	}

	fun gatewayCommOfflineReason(ex: SupremaApiInvocationException) =
		if (ex.grpcStatusCode == io.grpc.Status.Code.UNAVAILABLE) CommOfflineReason.NETWORK else CommOfflineReason.GENERIC

	// Records the device's logged events past the last one taken as events of its door
	fun backfillAfterDoorConnect(controllerUnid: Int, deviceId: Int) {
		val state = controllerStates[controllerUnid] ?: return
		try {
			// The first read after start asks for events past 0.
			val events = state.api.getEventLog(deviceId, lastEventIds[deviceId] ?: 0)
			withDoor(controllerUnid, deviceId) { sess, door ->
				for (event in events) {
					// Timestamps are seconds; the code prints as four hex digits, e.g. 0x5900.
					sess.save(Evt(EvtCode.DOOR_DEVICE_EVENT, door, Date(event.timestamp * 1000L), "eventCode=0x%04X door=%d".format(event.eventCode, event.entityID)))
				}
				// Committed before the mark moves, so if saving throws, the same events are read
				// again next time.
				DbFacade.flushAndCommitIfTransactionActive(sess)
			}
			// With no events the mark stays where it was.
			events.lastOrNull()?.let { lastEventIds[deviceId] = it.id }
			logger.info(state.logPrefix + "backfillAfterDoorConnect: deviceId=$deviceId: ${events.size} event(s)")
		} catch (ex: SupremaApiInvocationException) {
			logger.warn(state.logPrefix + "backfillAfterDoorConnect: deviceId=$deviceId: $ex")
		}
	}
}
