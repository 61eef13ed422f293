package chat.exception

/**
 * The chat server answered the authentication with code -99: a response of the wrong type.
 */
class WrongResponseTypeException : Exception("Wrong response type from chat server")
