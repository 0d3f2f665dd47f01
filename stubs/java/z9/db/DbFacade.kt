// Stand-in for the Z9 daemon framework: the database (Hibernate over H2, the schema made from the entities).
package z9.db

import java.util.Date
import javax.persistence.PersistenceException
import org.hibernate.CacheMode
import org.hibernate.HibernateException
import org.hibernate.Session
import org.hibernate.cfg.Configuration
import z9.daemon.DaemonGlobals
import z9.db.devstatedelta.DevStateDelta
import z9.om.cred.Cred
import z9.om.cred.priv.DoorAccessPriv
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Door
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.sched.Sched

class EvtBuilder(val evtCode: EvtCode)

// What the host hands to door actions along with its session
class SessionHolder

class DbFacade(url: String = DaemonGlobals.daemonConfig.dbUrl) {
	private val sessionFactory = Configuration()
		.setProperty("hibernate.connection.url", url)
		.setProperty("hibernate.hbm2ddl.auto", "update")
		.apply { listOf(Dev::class, Door::class, Cred::class, CredHolder::class, DoorAccessPriv::class, Sched::class, Evt::class).forEach { addAnnotatedClass(it.java) } }
		.buildSessionFactory()

	// A session in a transaction, which closeSession() rolls back unless it was committed
	fun openSession(): Session = sessionFactory.openSession().also { it.beginTransaction() }

	fun openSessionNoCache(): Session = openSession().also { it.cacheMode = CacheMode.IGNORE }

	fun closeSession(sess: Session) {
		if (sess.transaction.isActive) sess.transaction.rollback()
		sess.close()
	}

	fun changeDevAspectState(logPrefix: String, devUnid: Int, vararg deltas: DevStateDelta) {
		val sess = openSession()
		try {
			changeDevAspectState(logPrefix, sess, sess.get(Dev::class.java, devUnid) ?: return, *deltas)
			flushAndCommitIfTransactionActive(sess)
		} finally {
			closeSession(sess)
		}
	}

	// Applies the deltas to the dev, with an event for each delta that builds one
	fun changeDevAspectState(logPrefix: String, sess: Session, dev: Dev, vararg deltas: DevStateDelta) {
		for (delta in deltas) {
			delta.applyTo(dev)
			delta.evtBuilder?.let { sess.save(Evt(it.evtCode, dev, Date())) }
		}
	}

	companion object {
		// Fails with Hibernate's own exception, as callers catch HibernateException
		fun flushAndCommitIfTransactionActive(sess: Session) {
			if (sess.transaction.isActive) {
				try {
					sess.flush()
					sess.transaction.commit()
				} catch (ex: PersistenceException) {
					throw ex.cause as? HibernateException ?: ex
				}
			}
		}

		// The dev's time zone, else its parent's, else the default
		fun getTimeZone(dev: Dev, default: String): String = dev.timeZone ?: dev.physicalParent?.timeZone ?: default
	}
}
