/*
 * Injectable singleton that has no state or behavior of its own.
 */
package com.solvilia.dpstips.native_.utils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JsonUtils {
    @Inject
    public JsonUtils()
    {
        
    }
}
