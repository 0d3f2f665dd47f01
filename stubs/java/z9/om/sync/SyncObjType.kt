// Stand-in for the Z9 daemon framework: the kinds of objects synced, each with its entity.
package z9.om.sync

import z9.om.Obj
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.types.Door
import z9.om.sched.Sched

enum class SyncObjType(val entity: Class<out Obj>) {
	CRED(Cred::class.java), CRED_HOLDER(CredHolder::class.java), PRIV(DoorAccessPriv::class.java), SCHED(Sched::class.java), DEV(Door::class.java)
}

enum class SyncObjSubType { CRED_DOOR, PRIV_DOOR, SCHED_ACCESS, DATA_FORMAT_BINARY, DATA_LAYOUT_BASIC, DEV_DOOR }
