// Stand-in for the Z9 daemon framework: a weekly schedule.
package z9.om.sched

import javax.persistence.*
import z9.om.Obj
import z9.om.cred.priv.DoorAccessPriv

@Entity
class Sched : Obj() {
	var name: String? = null
	@ElementCollection(fetch = FetchType.EAGER) var elements: MutableList<SchedElement> = ArrayList()
	@OneToMany(mappedBy = "sched") var privs: MutableList<DoorAccessPriv> = ArrayList()
}

// weekdays: bit 0 Sunday to bit 6 Saturday; start, stop: minutes of the day
@Embeddable
class SchedElement(var weekdays: Int = 0, var start: Int = 0, var stop: Int = 0)
