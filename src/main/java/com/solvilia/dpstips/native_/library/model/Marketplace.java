package com.solvilia.dpstips.native_.library.model;

/**
 * Four marketplace values, with NONE meaning no marketplace applies.
 */
public enum Marketplace {
    AMAZON,
    GOOGLE,
    SAMSUNG,
    NONE
}
