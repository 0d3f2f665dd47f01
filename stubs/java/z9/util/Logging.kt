// Stand-in for the Z9 daemon framework: how objects are named in logs.
package z9.util

import z9.om.Obj

object Logging {
	fun toRefString(obj: Obj) = "${obj.javaClass.simpleName} ${obj.unid}"
}
