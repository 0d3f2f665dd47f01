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
import io.grpc.Status as GS
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.stub.*
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.*
import java.util.concurrent.*
private val EMPTY = Empty.getDefaultInstance()
private val LOCK_STATES = listOf("UNLOCKED", "LOCKED", "RELEASED")
private fun fail(s: GS): Nothing = throw s.asRuntimeException()
private fun statusOf(c: Boolean) = if (c) Status.TCP_CONNECTED else Status.DISCONNECTED
private fun <K, V> putById(m: MutableMap<K, V>, vs: List<V>, k: (V) -> K): Empty { vs.forEach { m[k(it)] = it }; return EMPTY }
private fun <K> removeIds(m: MutableMap<K, *>, ks: List<K>): Empty { if (!m.keys.containsAll(ks)) fail(GS.NOT_FOUND); m.keys.removeAll(ks); return EMPTY }
private fun <Q, R> unary(m: MethodDescriptor<Q, R>, f: (Q) -> R) = ServerMethodDefinition.create(m, ServerCalls.asyncUnaryCall { q, o ->
	try { o.onNext(f(q)); o.onCompleted() } catch (x: Exception) { o.onError(GS.fromThrowable(x).asException()) }
})
private fun ServerBuilder<*>.service(n: String, vararg ms: ServerMethodDefinition<*, *>) = addService(ServerServiceDefinition.builder(n).apply { ms.forEach { addMethod(it) } }.build())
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
		val d = devices.getValue(deviceID)
		synchronized(d) {
			d.status = statusOf(connected)
			val c = StatusChange.newBuilder().setDeviceID(deviceID).setStatus(d.status).build()
			for (s in subscribers) try { synchronized(s) { s.onNext(c) } } catch (x: Exception) { subscribers -= s }
		}
	}
	// every device-scoped request carries a deviceID field
	private fun <Q : Message, R> deviceCall(m: MethodDescriptor<Q, R>, f: Device.(Q) -> R) = unary(m) { q ->
		val d = devices[q.getField(q.descriptorForType.findFieldByName("deviceID")) as Int] ?: fail(GS.NOT_FOUND)
		synchronized(d) { if (d.status == Status.DISCONNECTED) fail(GS.UNAVAILABLE); d.f(q) }
	}
	private fun Device.setLock(id: Int, s: Int): Int {
		lockState[id] = LOCK_STATES[s]
		val n = events.size + 1
		events += EventLog.newBuilder().setID(n).setTimestamp((System.currentTimeMillis() / 1000).toInt()).setEventCode(0x5900 + 256 * s).setEntityID(id).build()
		return n
	}
	private fun lockCall(m: MethodDescriptor<LockRequest, Empty>, s: Int) = deviceCall(m) { q ->
		if (!doors.keys.containsAll(q.doorIDsList)) fail(GS.NOT_FOUND)
		for (id in q.doorIDsList) {
			val p = LOCK_STATES.indexOf(lockState[id])
			val n = setLock(id, s)
			// revert only if this change is still the door's latest
			if (q.duration > 0 && s < 2) timer.schedule({ synchronized(this) { if (events.last { it.entityID == id }.id == n) setLock(id, p) } }, q.duration.toLong(), TimeUnit.SECONDS)
		}
		EMPTY
	}
	fun start(): Gateway {
		server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", port)).apply {
			service(ConnectGrpc.SERVICE_NAME,
				unary(ConnectGrpc.getGetDeviceListMethod()) { GetDeviceListResponse.newBuilder().addAllDeviceInfos(devices.values.map { DeviceInfo.newBuilder().setDeviceID(it.deviceID).setStatus(it.status).setConnectionMode(ConnectionMode.SERVER_TO_DEVICE).build() }).build() },
				unary(ConnectGrpc.getAddAsyncConnectionMethod()) {
					for (i in it.connectInfosList) {
						dialed += i
						devices[i.deviceID]?.let { d -> synchronized(d) { if (d.address == i.ipAddr && d.port == i.port && d.status == Status.DISCONNECTED) setConnected(d.deviceID, true) } }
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
				deviceCall(UserGrpc.getGetMethod()) { q -> GetResponse.newBuilder().addAllUsers(q.userIDsList.map { users[it] ?: fail(GS.NOT_FOUND) }).build() },
				deviceCall(UserGrpc.getEnrollMethod()) { q ->
					if (!q.overwrite && q.usersList.any { it.hdr.id in users }) fail(GS.ALREADY_EXISTS)
					putById(users, q.usersList) { it.hdr.id }
				},
				deviceCall(UserGrpc.getDeleteMethod()) { removeIds(users, it.userIDsList) },
				unary(UserGrpc.getGetPINHashMethod()) { GetPINHashResponse.newBuilder().setHashVal(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(it.pin.toByteArray()))).build() })
			service(FaceGrpc.SERVICE_NAME, deviceCall(FaceGrpc.getNormalizeMethod()) {
				if (it.unwrappedImageData.isEmpty) fail(GS.INVALID_ARGUMENT)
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
