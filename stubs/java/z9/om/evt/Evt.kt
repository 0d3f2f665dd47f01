// Stand-in for the Z9 daemon framework: an event of a device.
package z9.om.evt

import java.util.Date
import javax.persistence.*
import z9.om.dev.Dev

enum class EvtCode { DOOR_ONLINE, DOOR_OFFLINE, DOOR_DEVICE_EVENT }

@Entity
class Evt(
	@Enumerated(EnumType.STRING) var evtCode: EvtCode? = null,
	@ManyToOne var dev: Dev? = null,
	var time: Date? = null,
	var detail: String? = null
) {
	@Id @GeneratedValue var id: Long? = null
}
