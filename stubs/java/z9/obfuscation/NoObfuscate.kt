// Stand-in for the Z9 daemon framework: marks classes whose names must survive obfuscation.
package z9.obfuscation

enum class NoObfuscateReason { REFLECTION }

annotation class NoObfuscate(val reason: NoObfuscateReason)
