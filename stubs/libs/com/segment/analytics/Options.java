/* Stand-in for Segment's Options (analytics is not part of this build). */
package com.segment.analytics;

public class Options {
}
