// Stand-in for the Z9 daemon framework: what drivers throw, and the driver-managed state distributor.
package z9.drivers

import z9.om.dev.state.CommOfflineReason

class CommOfflineReasonException(val reason: CommOfflineReason, message: String?, cause: Throwable? = null) : Exception(message, cause) {
	constructor(reason: CommOfflineReason, cause: Throwable) : this(reason, cause.toString(), cause)
}

class ControllerOfflineException(message: String) : Exception(message)

class SkipDomainObjectException(message: String) : Exception(message)

class DriverManagedStateDistributor
