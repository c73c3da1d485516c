/*
 * SampleQueue is a TrackOutput with no members of its own.
 */
package source

import extractor.TrackOutput

class SampleQueue : TrackOutput
