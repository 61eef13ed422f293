package socket.auth

/** An [Exception] thrown when the userAlias or companyId don't match the data in the token */
class UserAliasMismatchException internal constructor() :
  SocketAuthException("UserAlias or CompanyId don't match the data in the token.")
