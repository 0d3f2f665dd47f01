// Stand-in for the Z9 daemon framework: a privilege to the doors, during a sched (none: always).
package z9.om.cred.priv

import javax.persistence.*
import z9.om.Obj
import z9.om.cred.Cred
import z9.om.dev.types.Door
import z9.om.sched.Sched

@Entity
class DoorAccessPriv : Obj() {
	@ManyToMany var doors: MutableList<Door> = ArrayList()
	@ManyToOne var sched: Sched? = null
	@ManyToMany(mappedBy = "privs") var creds: MutableList<Cred> = ArrayList()
}
