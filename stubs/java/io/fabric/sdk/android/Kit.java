// Stand-in for Fabric's Kit, which is no longer served.
package io.fabric.sdk.android;

public abstract class Kit {
}
