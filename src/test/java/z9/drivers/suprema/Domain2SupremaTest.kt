/*
 * Checks Domain2Suprema's pure conversions without a gateway or database: the user ID round trip,
 * the split of a sched into days with its per-day limit, and the DST periods of zones with and
 * without DST.
 */
package z9.drivers.suprema

import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.SkipDomainObjectException
import z9.om.sched.Sched
import z9.om.sched.SchedElement

class Domain2SupremaTest {
	private val domain2api = Domain2Suprema()

	@Test
	fun `user IDs map back to cred holders, sched IDs never to the device's never or always`() {
		assertEquals(7, Domain2Suprema.credHolderUnidFor(Domain2Suprema.userIdFor(7)))
		assertNull(Domain2Suprema.credHolderUnidFor("7"))
		assertNull(Domain2Suprema.credHolderUnidFor(null))
		assertTrue((0..3).none { Domain2Suprema.scheduleIdFor(it) in 0..1 })
	}

	@Test
	fun `a sched becomes a weekly schedule, unless a day has more periods than a device day holds`() {
		// Weekdays 0b1000010 mean days 1 and 6, and 0b10 means day 1. On day 1 the 480 period
		// comes first because periods are sorted by start.
		val sched = Sched().apply { elements = mutableListOf(SchedElement(0b1000010, 600, 720), SchedElement(0b10, 480, 540)) }
		val days = domain2api.toScheduleInfo(sched, 5).weekly.daySchedulesList.map { day -> day.periodsList.map { it.startTime to it.endTime } }
		assertEquals(listOf(listOf(), listOf(480 to 540, 600 to 720), listOf(), listOf(), listOf(), listOf(), listOf(600 to 720)), days)
		// Four more periods on day 1 make six, one past MAX_PERIODS_PER_DAY.
		sched.elements.addAll((1..4).map { SchedElement(0b10, it, it + 1) })
		assertThrows<SkipDomainObjectException> { domain2api.toScheduleInfo(sched, 5) }
	}

	@Test
	fun `DST config holds the zone's coming DST periods, none for a zone without DST`() {
		// In mid-January Berlin is on standard time, so the first period is the coming summer, one
		// hour ahead; Tokyo has no DST and gets no period.
		val now = DateTime(2026, 1, 15, 0, 0, DateTimeZone.UTC).millis
		val periods = domain2api.toDstConfig(DateTimeZone.forID("Europe/Berlin"), now).schedulesList
		assertEquals(DateTime(2026, 3, 29, 1, 0, DateTimeZone.UTC).millis / 1000, periods[0].startTime)
		assertEquals(DateTime(2026, 10, 25, 1, 0, DateTimeZone.UTC).millis / 1000, periods[0].endTime)
		assertEquals(3600, periods[0].timeOffset)
		assertEquals(0, domain2api.toDstConfig(DateTimeZone.forID("Asia/Tokyo"), now).schedulesCount)
	}
}
