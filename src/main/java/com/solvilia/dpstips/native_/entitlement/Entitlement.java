/*
 * A value object that describes one entitlement by its product, type and subscriber fields. equals
 * and hashCode both use exactly these four fields with null-safe comparison. Two instances with
 * the same values, nulls included, are therefore equal and hash alike, so they can serve as map
 * keys or set members.
 */
package com.solvilia.dpstips.native_.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

public class Entitlement
{
    public String productId = null;
    public String type = null;
    public String subscriberId = null;
    public String subscriberType = null;

    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("productId", productId)
                .add("type", type)
                .add("subscriberId", subscriberId)
                .add("subscriberType", subscriberType)
                .toString();
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if (obj instanceof Entitlement)
        {
            Entitlement other = (Entitlement)obj;
            // The instanceof test rejects null and also accepts subclasses.
            result = Objects.equal(productId, other.productId)
                     && Objects.equal(type, other.type)
                     && Objects.equal(subscriberId, other.subscriberId)
                     && Objects.equal(subscriberType, other.subscriberType);
        }

        return result;
    }

}
