/*
 * Marker type for every value that a listener adapter hands to its listener.
 */
package events

interface Event
