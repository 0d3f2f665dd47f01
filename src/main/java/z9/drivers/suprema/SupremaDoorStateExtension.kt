package z9.drivers.suprema

// What a door driver keeps per door (device)
class SupremaDoorStateExtension(val deviceId: Int) {
	// Scheds whose schedule, access level and access group are on the device
	val schedsOnDevice = HashSet<Int>()
	/**
	 * Whether the always access level and group are on the device.
	 */
	var alwaysAccessGroupOnDevice = false
	var doorDefinedOnDevice = false
	// Cred unid to the millis of its next access boundary
	val boundaryResyncAt = HashMap<Int, Long>()
}
