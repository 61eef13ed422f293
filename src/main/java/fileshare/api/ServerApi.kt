package fileshare.api

/**
 * A request client that carries its server's authorization (see ApiClient.authorize).
 */
interface ServerApi
