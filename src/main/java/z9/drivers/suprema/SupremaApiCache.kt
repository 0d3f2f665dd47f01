/*
 * Holds what a gateway session last learned of its devices. The device list and the status stream
 * write it while door work reads it, hence concurrent maps.
 */
package z9.drivers.suprema

import com.supremainc.sdk.connect.DeviceInfo
import com.supremainc.sdk.connect.Status
import com.supremainc.sdk.device.Capability
import java.util.concurrent.ConcurrentHashMap

// A gateway session's devices and their capabilities, by deviceID
class SupremaApiCache {
	val devices = ConcurrentHashMap<Int, DeviceInfo>()
	val capabilities = ConcurrentHashMap<Int, Capability>()

	fun getDevice(deviceId: Int): DeviceInfo? = devices[deviceId]
	fun getCapability(deviceId: Int): Capability? = capabilities[deviceId]

	companion object {
		/**
		 * Either transport counts as connected; any other status does not.
		 */
		fun isConnected(status: Status) = status == Status.TCP_CONNECTED || status == Status.TLS_CONNECTED
	}
}
