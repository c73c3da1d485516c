/*
 * Marker types for extractors and track outputs, none of which declare members.
 */
package extractor

interface Extractor

interface TrackOutput

/** Drops every sample written to it. */
class DiscardingTrackOutput : TrackOutput
