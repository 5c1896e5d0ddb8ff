/*
 * Holds a shared parser constant: the default target viewer version, built from 20 and 0.
 */
package com.solvilia.dpstips.native_.foliomodel.parser;

import com.solvilia.dpstips.native_.utils.Version;

final class FolioXmlParserConstants {
    static final Version DEFAULT_TARGET_VIEWER_VERSION = new Version(20, 0);
}
