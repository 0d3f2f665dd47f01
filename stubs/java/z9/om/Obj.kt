// Stand-in for the Z9 daemon framework: the base of its entities, a unid and a version.
package z9.om

import javax.persistence.*

@MappedSuperclass
class Obj {
	@Id var unid: Int? = null
	@Version @Column(columnDefinition = "int default 0") var version: Int? = 0
}
