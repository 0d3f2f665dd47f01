// Stand-in for the Z9 daemon framework: a credential (card and/or PIN) of a cred holder.
package z9.om.cred

import java.util.Date
import javax.persistence.*
import z9.om.Obj
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder

@Entity
class Cred : Obj() {
	@ManyToOne var credHolder: CredHolder? = null
	@Embedded var cardPin: CardPin? = null
	var enabled = true
	var effective: Date? = null
	var expires: Date? = null
	@ManyToMany var privs: MutableList<DoorAccessPriv> = ArrayList()
}

@Embeddable
class CardPin(var cardNumber: String? = null, var pin: String? = null)
