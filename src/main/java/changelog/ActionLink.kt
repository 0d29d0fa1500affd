package changelog

import ssoserver.AuthHeader

/**
 * The account page a changelog description's link opens.
 */
class ActionLink(val actionHeader: AuthHeader)
