/*
 * Declares an empty public final class with no members.
 */
package com.syrilix.gravitypet;

public final class RequestHandle$$ExternalSyntheticBackportWithForwarding0 {
}
