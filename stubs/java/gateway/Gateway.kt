// Stand-in for Suprema's G-SDK device gateway and its door devices (not Suprema's code): serves the 9 gRPC services on 127.0.0.1 over in-memory device state.
package gateway
import com.google.protobuf.ByteString
import com.google.protobuf.Empty
import com.google.protobuf.Message
import com.supremainc.sdk.access.*
import com.supremainc.sdk.connect.*
import com.supremainc.sdk.connect.Status
import com.supremainc.sdk.device.*
import com.supremainc.sdk.door.*
import com.supremainc.sdk.event.*
import com.supremainc.sdk.face.*
import com.supremainc.sdk.schedule.*
import com.supremainc.sdk.time.*
import com.supremainc.sdk.user.*
import io.grpc.*
import io.grpc.Status as GrpcStatus
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.*
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.*
import java.util.concurrent.*
private val EMPTY = Empty.getDefaultInstance()
private val LOCK_STATES = listOf("UNLOCKED", "LOCKED", "RELEASED")
private fun fail(status: GrpcStatus): Nothing = throw status.asRuntimeException()
private fun statusOf(connected: Boolean) = if (connected) Status.TCP_CONNECTED else Status.DISCONNECTED
private fun <K, V> putById(map: MutableMap<K, V>, values: List<V>, id: (V) -> K): Empty { values.forEach { map[id(it)] = it }; return EMPTY }
private fun <K> removeIds(map: MutableMap<K, *>, ids: List<K>): Empty { if (!map.keys.containsAll(ids)) fail(GrpcStatus.NOT_FOUND); map.keys.removeAll(ids); return EMPTY }
private fun <Q, R> unary(method: MethodDescriptor<Q, R>, handler: (Q) -> R) = ServerMethodDefinition.create(method, ServerCalls.asyncUnaryCall { q, o ->
	try { o.onNext(handler(q)); o.onCompleted() } catch (x: Exception) { o.onError(GrpcStatus.fromThrowable(x).asException()) }
})
private fun ServerBuilder<*>.service(name: String, vararg methods: ServerMethodDefinition<*, *>) = addService(ServerServiceDefinition.builder(name).apply { methods.forEach { addMethod(it) } }.build())
class Gateway(private val port: Int, devices: List<Gateway.Device>) {
	class Device(val deviceID: Int, val address: String, val port: Int, val faceSupported: Boolean, connected: Boolean) {
		var status = statusOf(connected)
		val doors = TreeMap<Int, DoorInfo>()
		val users = TreeMap<String, UserInfo>()
		val schedules = TreeMap<Int, ScheduleInfo>()
		val levels = TreeMap<Int, AccessLevel>()
		val groups = TreeMap<Int, AccessGroup>()
		var timeConfig: TimeConfig? = null
		var dstConfig: DSTConfig? = null
		var clock: Long? = null
		val lockState = TreeMap<Int, String>()
		val events = ArrayList<EventLog>()
		var monitoring = false
	}
	val devices: Map<Int, Device> = devices.associateBy { it.deviceID }
	val dialed: MutableList<AsyncConnectInfo> = CopyOnWriteArrayList()
	private val subscribers = CopyOnWriteArrayList<ServerCallStreamObserver<StatusChange>>()
	private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
	private var server: Server? = null
	fun setConnected(deviceID: Int, connected: Boolean) {
		val device = devices.getValue(deviceID)
		synchronized(device) {
			device.status = statusOf(connected)
			val change = StatusChange.newBuilder().setDeviceID(deviceID).setStatus(device.status).build()
			for (s in subscribers) try { synchronized(s) { s.onNext(change) } } catch (x: Exception) { subscribers -= s }
		}
	}
	// every device-scoped request carries a deviceID field
	private fun <Q : Message, R> deviceCall(method: MethodDescriptor<Q, R>, handler: Device.(Q) -> R) = unary(method) { q ->
		val device = devices[q.getField(q.descriptorForType.findFieldByName("deviceID")) as Int] ?: fail(GrpcStatus.NOT_FOUND)
		synchronized(device) { if (device.status == Status.DISCONNECTED) fail(GrpcStatus.UNAVAILABLE); device.handler(q) }
	}
	private fun Device.setLock(id: Int, state: Int): Int {
		lockState[id] = LOCK_STATES[state]
		val eventId = events.size + 1
		events += EventLog.newBuilder().setID(eventId).setTimestamp((System.currentTimeMillis() / 1000).toInt()).setEventCode(0x5900 + 256 * state).setEntityID(id).build()
		return eventId
	}
	private fun lockCall(method: MethodDescriptor<LockRequest, Empty>, state: Int) = deviceCall(method) { q ->
		if (!doors.keys.containsAll(q.doorIDsList)) fail(GrpcStatus.NOT_FOUND)
		for (id in q.doorIDsList) {
			val previous = LOCK_STATES.indexOf(lockState[id])
			val eventId = setLock(id, state)
			// revert only if this change is still the door's latest
			if (q.duration > 0 && state < 2) timer.schedule({ synchronized(this) { if (events.last { it.entityID == id }.id == eventId) setLock(id, previous) } }, q.duration.toLong(), TimeUnit.SECONDS)
		}
		EMPTY
	}
	fun start(): Gateway {
		server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", port)).apply {
			service(ConnectGrpc.SERVICE_NAME,
				unary(ConnectGrpc.getGetDeviceListMethod()) { GetDeviceListResponse.newBuilder().addAllDeviceInfos(devices.values.map { DeviceInfo.newBuilder().setDeviceID(it.deviceID).setStatus(it.status).setConnectionMode(ConnectionMode.SERVER_TO_DEVICE).build() }).build() },
				unary(ConnectGrpc.getAddAsyncConnectionMethod()) {
					for (info in it.connectInfosList) {
						dialed += info
						devices[info.deviceID]?.let { device -> synchronized(device) { if (device.address == info.ipAddr && device.port == info.port && device.status == Status.DISCONNECTED) setConnected(device.deviceID, true) } }
					}
					EMPTY
				},
				ServerMethodDefinition.create(ConnectGrpc.getSubscribeStatusMethod(), ServerCalls.asyncServerStreamingCall { _, o ->
					val s = o as ServerCallStreamObserver<StatusChange>
					s.setOnCancelHandler { subscribers -= s }
					subscribers += s
				}))
			service(DeviceGrpc.SERVICE_NAME, deviceCall(DeviceGrpc.getGetCapabilityMethod()) { GetCapabilityResponse.newBuilder().setCapability(Capability.newBuilder().setFaceSupported(faceSupported)).build() })
			service(TimeGrpc.SERVICE_NAME,
				deviceCall(TimeGrpc.getSetMethod()) { clock = it.gmtTime; EMPTY },
				deviceCall(TimeGrpc.getSetConfigMethod()) { timeConfig = it.config; EMPTY },
				deviceCall(TimeGrpc.getSetDSTConfigMethod()) { dstConfig = it.config; EMPTY })
			service(DoorGrpc.SERVICE_NAME,
				deviceCall(DoorGrpc.getGetListMethod()) { com.supremainc.sdk.door.GetListResponse.newBuilder().addAllDoors(doors.values).build() },
				deviceCall(DoorGrpc.getAddMethod()) { q -> q.doorsList.forEach { doors[it.doorID] = it; lockState.putIfAbsent(it.doorID, LOCK_STATES[2]) }; EMPTY },
				lockCall(DoorGrpc.getUnlockMethod(), 0), lockCall(DoorGrpc.getLockMethod(), 1), lockCall(DoorGrpc.getReleaseMethod(), 2))
			service(AccessGrpc.SERVICE_NAME,
				deviceCall(AccessGrpc.getAddLevelMethod()) { putById(levels, it.levelsList) { it.id } },
				deviceCall(AccessGrpc.getDeleteLevelMethod()) { removeIds(levels, it.levelIDsList) },
				deviceCall(AccessGrpc.getAddMethod()) { putById(groups, it.groupsList) { it.id } },
				deviceCall(AccessGrpc.getDeleteMethod()) { removeIds(groups, it.groupIDsList) })
			service(ScheduleGrpc.SERVICE_NAME,
				deviceCall(ScheduleGrpc.getAddMethod()) { putById(schedules, it.schedulesList) { it.id } },
				deviceCall(ScheduleGrpc.getDeleteMethod()) { removeIds(schedules, it.scheduleIDsList) })
			service(UserGrpc.SERVICE_NAME,
				deviceCall(UserGrpc.getGetListMethod()) { com.supremainc.sdk.user.GetListResponse.newBuilder().addAllHdrs(users.values.map { it.hdr }).build() },
				deviceCall(UserGrpc.getGetMethod()) { q -> GetResponse.newBuilder().addAllUsers(q.userIDsList.map { users[it] ?: fail(GrpcStatus.NOT_FOUND) }).build() },
				deviceCall(UserGrpc.getEnrollMethod()) { q ->
					if (!q.overwrite && q.usersList.any { it.hdr.id in users }) fail(GrpcStatus.ALREADY_EXISTS)
					putById(users, q.usersList) { it.hdr.id }
				},
				deviceCall(UserGrpc.getDeleteMethod()) { removeIds(users, it.userIDsList) },
				unary(UserGrpc.getGetPINHashMethod()) { GetPINHashResponse.newBuilder().setHashVal(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(it.pin.toByteArray()))).build() })
			service(FaceGrpc.SERVICE_NAME, deviceCall(FaceGrpc.getNormalizeMethod()) {
				if (it.unwrappedImageData.isEmpty) fail(GrpcStatus.INVALID_ARGUMENT)
				// This stub returns the submitted image bytes unchanged as the wrapped image. The
				// G-SDK Normalize call instead returns an image that the device has processed.
				NormalizeResponse.newBuilder().setWrappedImageData(it.unwrappedImageData).build()
			})
			service(EventGrpc.SERVICE_NAME,
				deviceCall(EventGrpc.getEnableMonitoringMethod()) { monitoring = true; EMPTY },
				deviceCall(EventGrpc.getGetLogMethod()) { q -> GetLogResponse.newBuilder().addAllEvents(events.filter { it.id >= q.startEventID }).build() })
		}.build().start()
		return this
	}
	fun stop() {
		server?.shutdownNow()
		timer.shutdownNow()
	}
}
