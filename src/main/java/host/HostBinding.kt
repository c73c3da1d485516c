/*
 * HostBinding is an empty class with no fields or methods.
 */
package host

class HostBinding
