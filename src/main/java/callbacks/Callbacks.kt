/*
 * Gives the listener adapter and its dispatch task names that callback code uses.
 */
package callbacks

typealias CallbackAdapter = listeners.ListenerAdapter

typealias CallbackTask = listeners.DispatchTask
