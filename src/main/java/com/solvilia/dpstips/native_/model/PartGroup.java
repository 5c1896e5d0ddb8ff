/*
 * Marker interface: a Content type that adds no members of its own.
 */
package com.solvilia.dpstips.native_.model;

public interface PartGroup extends Content
{
}
