/*
 * Builds the G-SDK protobuf records that a gateway session pushes to a door's device, from Z9
 * objects. Time and DST settings come from a Joda zone; scheds become weekly schedules, access
 * levels and groups; cred holders become users, with their creds, a PIN hash and faces. The
 * companion fixes the ID scheme both ways, so a device user or schedule can be traced back to its
 * cred holder or sched. Objects a device can't hold raise SkipDomainObjectException rather than
 * being cut down. The class keeps no state, and each result depends only on the arguments.
 */
package z9.drivers.suprema

import com.google.protobuf.ByteString
import com.supremainc.sdk.access.*
import com.supremainc.sdk.door.*
import com.supremainc.sdk.face.*
import com.supremainc.sdk.schedule.*
import com.supremainc.sdk.time.*
import com.supremainc.sdk.user.*
import org.joda.time.DateTimeZone
import z9.drivers.SkipDomainObjectException
import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.sched.Sched
import z9.util.Logging

// Turns Z9 objects into the records of a gateway session's devices
class Domain2Suprema {
	companion object {
		const val USER_ID_PREFIX = "z9-"
		const val MAX_PERIODS_PER_DAY = 5
		const val MAX_CARDS_PER_USER = 8

		// A Suprema user is a CredHolder
		fun userIdFor(credHolderUnid: Int) = USER_ID_PREFIX + credHolderUnid
		/**
		 * Inverse of userIdFor: "z9-7" gives 7, while "7", "z9-x" and null give null, so device
		 * users not made by this scheme are told apart.
		 */
		fun credHolderUnidFor(userId: String?): Int? = userId?.takeIf { it.startsWith(USER_ID_PREFIX) }?.substring(USER_ID_PREFIX.length)?.toIntOrNull()

		// A sched is one schedule, access level and access group, with one ID that is never 0
		// (never) or 1 (always)
		fun scheduleIdFor(schedUnid: Int) = schedUnid + 2
		/**
		 * The level and the group share the schedule's ID, e.g. sched 20 gives schedule, level and
		 * group 22; unids from 0 up stay clear of 0 and 1.
		 */
		fun accessLevelIdFor(schedUnid: Int) = scheduleIdFor(schedUnid)
		fun accessGroupIdFor(schedUnid: Int) = scheduleIdFor(schedUnid)
	}

	/**
	 * Only the standard offset, in seconds, e.g. 3600 for a zone one hour east of UTC; summer time
	 * is carried by toDstConfig.
	 */
	fun toTimeConfig(timeZone: DateTimeZone, nowMillis: Long): TimeConfig =
		TimeConfig.newBuilder().setTimeZone(timeZone.getStandardOffset(nowMillis) / 1000).build()

	// The DST periods running now or coming, from the zone's transitions: none for a zone without DST
	fun toDstConfig(timeZone: DateTimeZone, nowMillis: Long): DSTConfig {
		val config = DSTConfig.newBuilder()
		// In standard time, the next transition opens the first DST period. In DST, the transition
		// just before now opens the current one, and the +1 still catches a transition at exactly
		// now.
		var start = if (timeZone.isStandardOffset(nowMillis)) timeZone.nextTransition(nowMillis) else timeZone.previousTransition(nowMillis + 1)
		while (config.schedulesCount < 2) {
			val end = timeZone.nextTransition(start)
			// Joda hands back the same instant when a zone has no further transition, which ends
			// the loop, so a zone without DST adds no schedule.
			if (end <= start) break
			// Only spans spent off standard time are kept, at most two. E.g. Berlin seen from
			// January gives the coming summer with offset 3600, then the next year's summer,
			// skipping the winter between them.
			if (!timeZone.isStandardOffset(start)) {
				config.addSchedules(DSTSchedule.newBuilder().setStartTime(start / 1000).setEndTime(end / 1000)
					.setTimeOffset((timeZone.getOffset(start) - timeZone.getStandardOffset(start)) / 1000))
			}
			start = end
		}
		return config.build()
	}

	fun toDefaultDoorInfo(doorId: Int, name: String, deviceId: Int): DoorInfo =
		DoorInfo.newBuilder().setDoorID(doorId).setName(name).setRelay(Relay.newBuilder().setDeviceID(deviceId)).build()

	// Schedule 1 is the device's own "always"
	fun toAlwaysAccessLevel() = toAccessLevel(1, "Always", 1, 1)
	fun toAlwaysAccessGroup() = toAccessGroup(1, "Always", 1)

	// A weekly schedule from the sched's elements
	fun toScheduleInfo(sched: Sched, scheduleId: Int): ScheduleInfo {
		val weekly = WeeklySchedule.newBuilder()
		for (day in 0..6) {
			// Bit `day` of weekdays picks the day, e.g. 0b1000010 puts an element on days 1 and 6;
			// each day's periods are sorted by start.
			val periods = sched.elements.filter { (it.weekdays shr day) % 2 == 1 }.sortedBy { it.start }
			if (periods.size > MAX_PERIODS_PER_DAY) {
				throw SkipDomainObjectException("${Logging.toRefString(sched)} has ${periods.size} periods on day $day, a device day holds $MAX_PERIODS_PER_DAY")
			}
			// Every day gets an entry, empty when no element falls on it, so the list always holds
			// seven.
			weekly.addDaySchedules(DaySchedule.newBuilder().addAllPeriods(periods.map { TimePeriod.newBuilder().setStartTime(it.start).setEndTime(it.stop).build() }))
		}
		return ScheduleInfo.newBuilder().setID(scheduleId).setName(sched.name ?: Logging.toRefString(sched)).setWeekly(weekly).build()
	}

	fun toAccessLevel(levelId: Int, name: String, doorId: Int, scheduleId: Int): AccessLevel =
		AccessLevel.newBuilder().setID(levelId).setName(name).addDoorSchedules(DoorSchedule.newBuilder().setDoorID(doorId).setScheduleID(scheduleId)).build()

	fun toAccessGroup(groupId: Int, name: String, levelId: Int): AccessGroup =
		AccessGroup.newBuilder().setID(groupId).setName(name).addLevelIDs(levelId).build()

	fun checkCredSyncable(cred: Cred) {
		// A missing cardPin counts as neither card nor PIN.
		if (cred.cardPin?.cardNumber.isNullOrBlank() && cred.cardPin?.pin.isNullOrBlank()) {
			throw SkipDomainObjectException("${Logging.toRefString(cred)} has neither card nor PIN")
		}
	}

	// The cred's effective and expires instants after now, the latest first: the boundary scheduled
	// last acts, and once it passes, the re-sync schedules the next one
	fun futureBoundaries(cred: Cred, nowMillis: Long) = listOfNotNull(cred.effective?.time, cred.expires?.time).filter { it > nowMillis }.sortedDescending()

	fun toUserInfo(credHolder: CredHolder, creds: List<Cred>, groupIds: Collection<Int>, pinHash: ByteString?, faces: List<FaceData>): UserInfo {
		// Blank card numbers are dropped before the count, so only real cards count against
		// MAX_CARDS_PER_USER.
		val cardNumbers = creds.mapNotNull { it.cardPin?.cardNumber?.takeIf { number -> number.isNotBlank() } }
		if (cardNumbers.size > MAX_CARDS_PER_USER) {
			throw SkipDomainObjectException("${Logging.toRefString(credHolder)} has ${cardNumbers.size} cards, a device user holds $MAX_CARDS_PER_USER")
		}
		// Cards go out as the UTF-8 bytes of the number string; a missing name becomes empty.
		val user = UserInfo.newBuilder().setHdr(UserHdr.newBuilder().setID(userIdFor(credHolder.unid!!))).setName(credHolder.name ?: "")
			.addAllCards(cardNumbers.map { CSNCardData.newBuilder().setData(ByteString.copyFromUtf8(it)).build() })
			.addAllAccessGroupIDs(groupIds).addAllFaces(faces)
		// Without a hash, the user is enrolled with no PIN.
		pinHash?.let { user.setPIN(it) }
		return user.build()
	}

	/**
	 * Gives zero or one image; an empty array counts as none.
	 */
	fun faceImages(credHolder: CredHolder): List<ByteArray> = listOfNotNull(credHolder.faceImage?.takeIf { it.isNotEmpty() })

	fun toFaceData(index: Int, image: ByteString): FaceData = FaceData.newBuilder().setIndex(index).setImageData(image).build()
}
