// Stand-in for the Z9 daemon framework: one object's step of a door's sync pass.
package z9.drivers.apisync

import z9.om.Obj
import z9.om.sync.SyncObjType

// A door's saved sync state of an object: the version synced (null: sync again) and the driver's tag
class SyncStateElement(var version: Int? = null, var remoteTag: String? = null)

// obj is null when the object is gone from the database
class ApiSyncTaskElement(val obj: Obj?, val syncObjType: SyncObjType, val objUnid: Int, val syncStateElement: SyncStateElement) {
	// What is saved once the step succeeds
	val syncUpdateSpec = SyncStateElement(obj?.version, syncStateElement.remoteTag)
	var apiUpdate: Any? = null
	var apiDelete: Int? = null
}

class UnusedApiSyncSelectiveDeleteIterator

class UnusedApiSyncPollEvtsIterator
