/*
 * Declares an empty final class in this package, with no members or behavior.
 */
package com.velrinor.andvm.guestprobe;

public final /* synthetic */ class CameraReconfigureProbe$$ExternalSyntheticBackport2 {}
