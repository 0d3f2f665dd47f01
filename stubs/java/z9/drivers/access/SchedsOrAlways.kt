// Stand-in for the Z9 daemon framework: when a cred opens a door.
package z9.drivers.access

import org.joda.time.DateTime
import z9.om.cred.Cred
import z9.om.dev.types.Door

class SchedsOrAlways(val always: Boolean, val schedUnids: Set<Int>) {
	val isNever get() = !always && schedUnids.isEmpty()

	companion object {
		// Never for a disabled cred or outside its effective/expires; always when a priv to the
		// door has no sched; else during the scheds of the privs to the door.
		fun getAccessGrantedScheds(cred: Cred, door: Door, now: DateTime): SchedsOrAlways {
			val valid = cred.enabled && cred.effective?.let { now.isBefore(it.time) } != true && cred.expires?.let { now.isBefore(it.time) } != false
			val privs = if (valid) cred.privs.filter { priv -> priv.doors.any { it.unid == door.unid } } else emptyList()
			return SchedsOrAlways(privs.any { it.sched == null }, privs.mapNotNull { it.sched?.unid }.toSet())
		}
	}
}
