// Stand-in for the Z9 daemon framework: a device (a controller, or a door as its subclass).
package z9.om.dev

import javax.persistence.*
import z9.om.Obj
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState

enum class DevPlatform { SUPREMA }
enum class DevMod { DOOR_SUPREMA }

@Entity
class Dev : Obj() {
	var name: String? = null
	@Enumerated(EnumType.STRING) var devPlatform: DevPlatform? = null
	var externalId: String? = null
	var address: String? = null
	var port: Int? = null
	var timeZone: String? = null
	@ManyToOne var physicalParent: Dev? = null
	var commState: CommState? = null
	var commEncryptionState: CommEncryptionState? = null
	var commOfflineReason: CommOfflineReason? = null
}
