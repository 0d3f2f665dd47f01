// Stand-in for the Z9 daemon framework: a device's communication state.
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }
enum class CommOfflineReason { GENERIC, NETWORK }
enum class CommEncryptionState { ENCRYPTED, UNENCRYPTED }
