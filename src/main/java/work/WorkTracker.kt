/*
 * Declares an empty listener interface and a tracker class without members.
 */
package work

interface WorkListener

class WorkTracker
