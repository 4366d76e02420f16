// Stand-in for the Fabric Kit base class (legacy Fabric SDK, not served as a usable artifact).
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
