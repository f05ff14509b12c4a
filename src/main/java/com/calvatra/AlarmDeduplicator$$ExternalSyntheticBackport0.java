/*
 * Declares an empty public final class with no fields or methods.
 */
package com.calvatra;

public final /* synthetic */ class AlarmDeduplicator$$ExternalSyntheticBackport0 {
}
