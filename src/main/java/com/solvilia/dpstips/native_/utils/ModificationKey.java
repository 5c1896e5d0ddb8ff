/*
 * Empty class with no fields or methods.
 */
package com.solvilia.dpstips.native_.utils;

public class ModificationKey {

}
