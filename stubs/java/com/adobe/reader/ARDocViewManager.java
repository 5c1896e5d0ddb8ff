// STAND-IN, not the real thing: the Tetra PDF engine's document view manager, which cannot be had here. The app only
// passes it (as null) to ARViewer.trimCache, so it has no members.
package com.adobe.reader;

public class ARDocViewManager {
}
