/*
 * Serializable pair of a section name and its server version, both null until set.
 */
package com.solvilia.dpstips.native_.model.vo;

import java.io.Serializable;

public class SectionDescriptor
    implements Serializable
{
    public String name = null;
    public Integer serverVersion = null;
}
