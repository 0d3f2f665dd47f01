// Stand-in for the Z9 daemon framework: a reference to a door (or any device).
package z9.xml

import z9.om.dev.Dev

class DoorRef(dev: Dev) {
	val unid = dev.unid
	val name = dev.name
	val externalId = dev.externalId

	override fun toString() = "$name (unid=$unid, externalId=$externalId)"
}
