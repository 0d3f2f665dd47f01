// Stand-in for the Z9 daemon framework: a person holding creds.
package z9.om.credholder

import javax.persistence.*
import z9.om.Obj
import z9.om.cred.Cred

@Entity
class CredHolder : Obj() {
	var name: String? = null
	@OneToMany(mappedBy = "credHolder") var creds: MutableList<Cred> = ArrayList()
	@Lob var faceImage: ByteArray? = null
}
