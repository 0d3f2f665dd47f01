/*
 * Wraps the gateway's gRPC services for one session: one blocking stub per service over a shared
 * channel. Each method builds its request from plain arguments and returns the reply's payload.
 * Every call except subscribeStatus goes through call, so a failure reaches the caller as
 * SupremaApiInvocationException with its gRPC code, not as StatusRuntimeException. The status
 * stream uses an async stub, and its errors go to the observer instead. close shuts the channel
 * down, after which no method can succeed.
 */
package z9.drivers.suprema.api

import com.google.protobuf.ByteString
import com.supremainc.sdk.access.*
import com.supremainc.sdk.connect.*
import com.supremainc.sdk.device.*
import com.supremainc.sdk.door.*
import com.supremainc.sdk.event.*
import com.supremainc.sdk.face.*
import com.supremainc.sdk.schedule.*
import com.supremainc.sdk.time.*
import com.supremainc.sdk.user.*
import io.grpc.ManagedChannel
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.stub.StreamObserver
import com.supremainc.sdk.access.AddRequest as AddGroupRequest
import com.supremainc.sdk.access.DeleteRequest as DeleteGroupRequest
import com.supremainc.sdk.door.AddRequest as AddDoorRequest
import com.supremainc.sdk.door.GetListRequest as GetDoorListRequest
import com.supremainc.sdk.schedule.AddRequest as AddScheduleRequest
import com.supremainc.sdk.schedule.DeleteRequest as DeleteScheduleRequest
import com.supremainc.sdk.user.DeleteRequest as DeleteUserRequest
import com.supremainc.sdk.user.GetListRequest as GetUserListRequest

// A failed gateway call, with its gRPC status code
class SupremaApiInvocationException(cause: StatusRuntimeException) : Exception(cause.message, cause) {
	/**
	 * Callers branch on this code: UNAVAILABLE is read as a network outage, anything else as a
	 * generic fault.
	 */
	val grpcStatusCode: Status.Code = cause.status.code
}

// The client of one gateway session, over the channel to the gateway
class SupremaApi(private val channel: ManagedChannel) {
	/**
	 * Blocking stubs: each call holds the calling thread until the gateway answers or fails.
	 */
	private val connect = ConnectGrpc.newBlockingStub(channel)
	private val device = DeviceGrpc.newBlockingStub(channel)
	private val time = TimeGrpc.newBlockingStub(channel)
	private val door = DoorGrpc.newBlockingStub(channel)
	private val access = AccessGrpc.newBlockingStub(channel)
	private val schedule = ScheduleGrpc.newBlockingStub(channel)
	private val user = UserGrpc.newBlockingStub(channel)
	private val face = FaceGrpc.newBlockingStub(channel)
	private val event = EventGrpc.newBlockingStub(channel)

	/**
	 * Only StatusRuntimeException is translated; any other exception passes through unchanged.
	 */
	private fun <T> call(rpc: () -> T): T = try {
		rpc()
	} catch (ex: StatusRuntimeException) {
		throw SupremaApiInvocationException(ex)
	}

	fun getDeviceList(): List<DeviceInfo> = call { connect.getDeviceList(GetDeviceListRequest.getDefaultInstance()).deviceInfosList }
	/**
	 * Asks the gateway to dial the listed devices on its own.
	 */
	fun addAsyncConnections(connectInfos: List<AsyncConnectInfo>) =
		call { connect.addAsyncConnection(AddAsyncConnectionRequest.newBuilder().addAllConnectInfos(connectInfos).build()) }
	/**
	 * Returns at once. Status changes arrive on a gRPC thread through the observer until the
	 * stream ends or the channel closes, and errors go to onError rather than through call.
	 */
	fun subscribeStatus(observer: StreamObserver<StatusChange>) =
		ConnectGrpc.newStub(channel).subscribeStatus(SubscribeStatusRequest.getDefaultInstance(), observer)
	fun getCapability(deviceId: Int): Capability = call { device.getCapability(GetCapabilityRequest.newBuilder().setDeviceID(deviceId).build()).capability }

	fun setTimeConfig(deviceId: Int, config: TimeConfig) =
		call { time.setConfig(SetConfigRequest.newBuilder().setDeviceID(deviceId).setConfig(config).build()) }
	fun setDstConfig(deviceId: Int, config: DSTConfig) =
		call { time.setDSTConfig(SetDSTConfigRequest.newBuilder().setDeviceID(deviceId).setConfig(config).build()) }
	/**
	 * gmtTimeSecs is seconds since the epoch in UTC, not milliseconds.
	 */
	fun setTime(deviceId: Int, gmtTimeSecs: Long) =
		call { time.set(SetRequest.newBuilder().setDeviceID(deviceId).setGMTTime(gmtTimeSecs).build()) }

	fun getDoors(deviceId: Int): List<DoorInfo> = call { door.getList(GetDoorListRequest.newBuilder().setDeviceID(deviceId).build()).doorsList }
	fun addDoors(deviceId: Int, doors: List<DoorInfo>) =
		call { door.add(AddDoorRequest.newBuilder().setDeviceID(deviceId).addAllDoors(doors).build()) }
	/**
	 * Shared by unlock, lock and release, which differ only in the RPC and, for release, in a zero
	 * duration.
	 */
	private fun lockRequest(deviceId: Int, doorIds: List<Int>, doorFlag: Int, seconds: Int) =
		LockRequest.newBuilder().setDeviceID(deviceId).addAllDoorIDs(doorIds).setDoorFlag(doorFlag).setDuration(seconds).build()
	fun unlockDoors(deviceId: Int, doorIds: List<Int>, doorFlag: Int, seconds: Int) =
		call { door.unlock(lockRequest(deviceId, doorIds, doorFlag, seconds)) }
	fun lockDoors(deviceId: Int, doorIds: List<Int>, doorFlag: Int, seconds: Int) =
		call { door.lock(lockRequest(deviceId, doorIds, doorFlag, seconds)) }
	fun releaseDoors(deviceId: Int, doorIds: List<Int>, doorFlag: Int) =
		call { door.release(lockRequest(deviceId, doorIds, doorFlag, 0)) }

	fun addAccessLevels(deviceId: Int, levels: List<AccessLevel>) =
		call { access.addLevel(AddLevelRequest.newBuilder().setDeviceID(deviceId).addAllLevels(levels).build()) }
	fun deleteAccessLevels(deviceId: Int, levelIds: List<Int>) =
		call { access.deleteLevel(DeleteLevelRequest.newBuilder().setDeviceID(deviceId).addAllLevelIDs(levelIds).build()) }
	fun addAccessGroups(deviceId: Int, groups: List<AccessGroup>) =
		call { access.add(AddGroupRequest.newBuilder().setDeviceID(deviceId).addAllGroups(groups).build()) }
	fun deleteAccessGroups(deviceId: Int, groupIds: List<Int>) =
		call { access.delete(DeleteGroupRequest.newBuilder().setDeviceID(deviceId).addAllGroupIDs(groupIds).build()) }
	fun addSchedules(deviceId: Int, schedules: List<ScheduleInfo>) =
		call { schedule.add(AddScheduleRequest.newBuilder().setDeviceID(deviceId).addAllSchedules(schedules).build()) }
	fun deleteSchedules(deviceId: Int, scheduleIds: List<Int>) =
		call { schedule.delete(DeleteScheduleRequest.newBuilder().setDeviceID(deviceId).addAllScheduleIDs(scheduleIds).build()) }

	/**
	 * Returns only the headers; getUsers fetches full records by ID.
	 */
	fun getUserList(deviceId: Int): List<UserHdr> = call { user.getList(GetUserListRequest.newBuilder().setDeviceID(deviceId).build()).hdrsList }
	fun getUsers(deviceId: Int, userIds: List<String>): List<UserInfo> =
		call { user.get(GetRequest.newBuilder().setDeviceID(deviceId).addAllUserIDs(userIds).build()).usersList }
	/**
	 * overwrite is passed as is and governs whether enrolling replaces a user already on the
	 * device.
	 */
	fun enrollUsers(deviceId: Int, users: List<UserInfo>, overwrite: Boolean) =
		call { user.enroll(EnrollRequest.newBuilder().setDeviceID(deviceId).addAllUsers(users).setOverwrite(overwrite).build()) }
	fun deleteUsers(deviceId: Int, userIds: List<String>) =
		call { user.delete(DeleteUserRequest.newBuilder().setDeviceID(deviceId).addAllUserIDs(userIds).build()) }
	/**
	 * Needs no deviceID because the gateway computes the hash; toUserInfo sets the result as the
	 * user's PIN.
	 */
	fun getPinHash(pin: String): ByteString = call { user.getPINHash(GetPINHashRequest.newBuilder().setPIN(pin).build()).hashVal }
	/**
	 * Sends the raw image and returns the gateway's wrapped form, which toFaceData takes.
	 */
	fun normalizeFace(deviceId: Int, image: ByteString): ByteString =
		call { face.normalize(NormalizeRequest.newBuilder().setDeviceID(deviceId).setUnwrappedImageData(image).build()).wrappedImageData }

	/**
	 * Turns on the device's event monitoring; the integration driver turns a failure here into
	 * false.
	 */
	fun enableMonitoring(deviceId: Int) =
		call { event.enableMonitoring(EnableMonitoringRequest.newBuilder().setDeviceID(deviceId).build()) }
	// The device's events past the given event ID
	fun getEventLog(deviceId: Int, afterEventId: Int): List<EventLog> =
		call { event.getLog(GetLogRequest.newBuilder().setDeviceID(deviceId).setStartEventID(afterEventId + 1).build()).eventsList }

	/**
	 * shutdownNow cancels calls still in flight, the status stream among them, whose observer then
	 * gets onError.
	 */
	fun close() {
		channel.shutdownNow()
	}
}
