// Stand-in for the Z9 daemon framework: the parameters of door actions.
package z9.om.dev.actions

import z9.om.dev.types.DoorModeStaticState

// strikeTime: seconds
class DoorMomentaryUnlockDevActionParams(val strikeTime: Int? = null)

class DoorModeDevActionParams(val isResetToDefault: Boolean = false, val doorMode: DoorMode? = null)

class DoorMode(private val staticState: DoorModeStaticState) {
	fun getStaticState() = staticState
}
