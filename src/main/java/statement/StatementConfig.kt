/*
 * Holds a statement's request hook, which stays null until one is set.
 */
package statement

import hooks.RequestHook

class StatementConfig {
    var block: RequestHook? = null
}
