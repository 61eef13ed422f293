package callmodel

/** The call that call events name. */
typealias Call = call.CallInfoHolder
