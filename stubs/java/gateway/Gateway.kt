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
private val E = Empty.getDefaultInstance()
private val S = listOf("UNLOCKED", "LOCKED", "RELEASED")
private fun e(s: GS): Nothing = throw s.asRuntimeException()
private fun st(c: Boolean) = if (c) Status.TCP_CONNECTED else Status.DISCONNECTED
private fun <K, V> put(m: MutableMap<K, V>, vs: List<V>, k: (V) -> K): Empty { vs.forEach { m[k(it)] = it }; return E }
private fun <K> rm(m: MutableMap<K, *>, ks: List<K>): Empty { if (!m.keys.containsAll(ks)) e(GS.NOT_FOUND); m.keys.removeAll(ks); return E }
private fun <Q, R> u(m: MethodDescriptor<Q, R>, f: (Q) -> R) = ServerMethodDefinition.create(m, ServerCalls.asyncUnaryCall { q, o ->
	try { o.onNext(f(q)); o.onCompleted() } catch (x: Exception) { o.onError(GS.fromThrowable(x).asException()) }
})
private fun ServerBuilder<*>.sv(n: String, vararg ms: ServerMethodDefinition<*, *>) = addService(ServerServiceDefinition.builder(n).apply { ms.forEach { addMethod(it) } }.build())
class Gateway(private val port: Int, devices: List<Gateway.Device>) {
	class Device(val deviceID: Int, val address: String, val port: Int, val faceSupported: Boolean, connected: Boolean) {
		var status = st(connected)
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
	private val subs = CopyOnWriteArrayList<ServerCallStreamObserver<StatusChange>>()
	private val t = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }
	private var srv: Server? = null
	fun setConnected(deviceID: Int, connected: Boolean) {
		val d = devices.getValue(deviceID)
		synchronized(d) {
			d.status = st(connected)
			val c = StatusChange.newBuilder().setDeviceID(deviceID).setStatus(d.status).build()
			for (s in subs) try { synchronized(s) { s.onNext(c) } } catch (x: Exception) { subs -= s }
		}
	}
	// every device-scoped request carries a deviceID field
	private fun <Q : Message, R> d(m: MethodDescriptor<Q, R>, f: Device.(Q) -> R) = u(m) { q ->
		val d = devices[q.getField(q.descriptorForType.findFieldByName("deviceID")) as Int] ?: e(GS.NOT_FOUND)
		synchronized(d) { if (d.status == Status.DISCONNECTED) e(GS.UNAVAILABLE); d.f(q) }
	}
	private fun Device.set(id: Int, s: Int): Int {
		lockState[id] = S[s]
		val n = events.size + 1
		events += EventLog.newBuilder().setID(n).setTimestamp((System.currentTimeMillis() / 1000).toInt()).setEventCode(0x5900 + 256 * s).setEntityID(id).build()
		return n
	}
	private fun lk(m: MethodDescriptor<LockRequest, Empty>, s: Int) = d(m) { q ->
		if (!doors.keys.containsAll(q.doorIDsList)) e(GS.NOT_FOUND)
		for (id in q.doorIDsList) {
			val p = S.indexOf(lockState[id])
			val n = set(id, s)
			// revert only if this change is still the door's latest
			if (q.duration > 0 && s < 2) t.schedule({ synchronized(this) { if (events.last { it.entityID == id }.id == n) set(id, p) } }, q.duration.toLong(), TimeUnit.SECONDS)
		}
		E
	}
	fun start(): Gateway {
		srv = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", port)).apply {
			sv(ConnectGrpc.SERVICE_NAME,
				u(ConnectGrpc.getGetDeviceListMethod()) { GetDeviceListResponse.newBuilder().addAllDeviceInfos(devices.values.map { DeviceInfo.newBuilder().setDeviceID(it.deviceID).setStatus(it.status).setConnectionMode(ConnectionMode.SERVER_TO_DEVICE).build() }).build() },
				u(ConnectGrpc.getAddAsyncConnectionMethod()) {
					for (i in it.connectInfosList) {
						dialed += i
						devices[i.deviceID]?.let { d -> synchronized(d) { if (d.address == i.ipAddr && d.port == i.port && d.status == Status.DISCONNECTED) setConnected(d.deviceID, true) } }
					}
					E
				},
				ServerMethodDefinition.create(ConnectGrpc.getSubscribeStatusMethod(), ServerCalls.asyncServerStreamingCall { _, o ->
					val s = o as ServerCallStreamObserver<StatusChange>
					s.setOnCancelHandler { subs -= s }
					subs += s
				}))
			sv(DeviceGrpc.SERVICE_NAME, d(DeviceGrpc.getGetCapabilityMethod()) { GetCapabilityResponse.newBuilder().setCapability(Capability.newBuilder().setFaceSupported(faceSupported)).build() })
			sv(TimeGrpc.SERVICE_NAME,
				d(TimeGrpc.getSetMethod()) { clock = it.gmtTime; E },
				d(TimeGrpc.getSetConfigMethod()) { timeConfig = it.config; E },
				d(TimeGrpc.getSetDSTConfigMethod()) { dstConfig = it.config; E })
			sv(DoorGrpc.SERVICE_NAME,
				d(DoorGrpc.getGetListMethod()) { com.supremainc.sdk.door.GetListResponse.newBuilder().addAllDoors(doors.values).build() },
				d(DoorGrpc.getAddMethod()) { q -> q.doorsList.forEach { doors[it.doorID] = it; lockState.putIfAbsent(it.doorID, S[2]) }; E },
				lk(DoorGrpc.getUnlockMethod(), 0), lk(DoorGrpc.getLockMethod(), 1), lk(DoorGrpc.getReleaseMethod(), 2))
			sv(AccessGrpc.SERVICE_NAME,
				d(AccessGrpc.getAddLevelMethod()) { put(levels, it.levelsList) { it.id } },
				d(AccessGrpc.getDeleteLevelMethod()) { rm(levels, it.levelIDsList) },
				d(AccessGrpc.getAddMethod()) { put(groups, it.groupsList) { it.id } },
				d(AccessGrpc.getDeleteMethod()) { rm(groups, it.groupIDsList) })
			sv(ScheduleGrpc.SERVICE_NAME,
				d(ScheduleGrpc.getAddMethod()) { put(schedules, it.schedulesList) { it.id } },
				d(ScheduleGrpc.getDeleteMethod()) { rm(schedules, it.scheduleIDsList) })
			sv(UserGrpc.SERVICE_NAME,
				d(UserGrpc.getGetListMethod()) { com.supremainc.sdk.user.GetListResponse.newBuilder().addAllHdrs(users.values.map { it.hdr }).build() },
				d(UserGrpc.getGetMethod()) { q -> GetResponse.newBuilder().addAllUsers(q.userIDsList.map { users[it] ?: e(GS.NOT_FOUND) }).build() },
				d(UserGrpc.getEnrollMethod()) { q ->
					if (!q.overwrite && q.usersList.any { it.hdr.id in users }) e(GS.ALREADY_EXISTS)
					put(users, q.usersList) { it.hdr.id }
				},
				d(UserGrpc.getDeleteMethod()) { rm(users, it.userIDsList) },
				u(UserGrpc.getGetPINHashMethod()) { GetPINHashResponse.newBuilder().setHashVal(ByteString.copyFrom(MessageDigest.getInstance("SHA-256").digest(it.pin.toByteArray()))).build() })
			sv(FaceGrpc.SERVICE_NAME, d(FaceGrpc.getNormalizeMethod()) {
				if (it.unwrappedImageData.isEmpty) e(GS.INVALID_ARGUMENT)
				NormalizeResponse.newBuilder().setWrappedImageData(it.unwrappedImageData).build()
			})
			sv(EventGrpc.SERVICE_NAME,
				d(EventGrpc.getEnableMonitoringMethod()) { monitoring = true; E },
				d(EventGrpc.getGetLogMethod()) { q -> GetLogResponse.newBuilder().addAllEvents(events.filter { it.id > q.startEventID }).build() })
		}.build().start()
		return this
	}
	fun stop() {
		srv?.shutdownNow()
		t.shutdownNow()
	}
}
