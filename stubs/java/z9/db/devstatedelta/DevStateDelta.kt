// Stand-in for the Z9 daemon framework: changes of a device's state, each with an optional event.
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.Dev
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState

open class DevStateDelta(val evtBuilder: EvtBuilder?, val applyTo: (Dev) -> Unit)

class CommStateDelta(state: CommState?, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder, { it.commState = state })

class CommEncryptionStateDelta(state: CommEncryptionState?) : DevStateDelta(null, { it.commEncryptionState = state })

class CommOfflineReasonDelta(reason: CommOfflineReason?) : DevStateDelta(null, { it.commOfflineReason = reason })
