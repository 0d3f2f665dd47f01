// Stand-in for the Z9 daemon framework: a door and its config.
package z9.om.dev.types

import javax.persistence.*
import z9.om.dev.Dev

@Entity
class Door : Dev() {
	@Embedded var doorConfig: DoorConfig? = null
}

@Embeddable
class DoorConfig(var strikeTime: Int? = null)

enum class DoorModeStaticState { ACCESS_CONTROLLED, UNLOCKED, LOCKED }
