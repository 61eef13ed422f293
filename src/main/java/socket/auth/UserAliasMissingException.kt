package socket.auth

/** An [Exception] thrown when the token doesn't contain a userAlias or a companyId in the payload */
class UserAliasMissingException internal constructor() :
  SocketAuthException("UserAlias or CompanyId missing from the token payload.")
