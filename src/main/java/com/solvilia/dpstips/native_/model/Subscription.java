/*
 * Builds a subscription from a purchase receipt, stores it through a lazily created ORMLite DAO,
 * and guards its fields with the read and write locks inherited from ContentImpl. Each getter
 * holds the read lock. updateWith holds the write lock while it checks that the receipt belongs to
 * this subscription, records a changed purchase token or end date as a PropertyChange and marks
 * the row unpersisted, then dispatches the changes only after the lock is released. Edits need a
 * ModificationKey accepted by this object or by the injected LibraryModel.
 */
package com.solvilia.dpstips.native_.model;

import com.solvilia.dpstips.native_.library.model.LibraryModel;
import com.solvilia.dpstips.native_.library.model.Marketplace;
import com.solvilia.dpstips.native_.persistence.PersistenceManager;
import com.solvilia.dpstips.native_.purchasing.Receipt;
import com.solvilia.dpstips.native_.utils.ModificationKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A store subscription taken from a purchase receipt. A null end date means the subscription is
 * running. The library keeps subscriptions keyed by getHashKey(), which is made of the fields a
 * renewal does not change, so a renewed receipt updates the stored subscription.
 */
@DatabaseTable
public class Subscription extends ContentImpl<Subscription>
{
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Created on the first getDao call. The static _persistenceManager must already be injected by
     * then.
     */
    static Dao<Subscription, String> _dao = null;

    public static Dao<Subscription, String> getDao() throws SQLException
    {
        if(_dao == null)
        {
            _dao = _persistenceManager.createDao(Subscription.class);
        }

        return _dao;
    }

    /**
     * Subscriptions are changed by library operations, which hold the library's key.
     */
    @Inject
    LibraryModel _libraryModel;

    @DatabaseField(columnName = "productId")
    protected String _productId = null;

    @DatabaseField(columnName = "marketplace")
    protected Marketplace _marketplace = null;

    @DatabaseField(columnName = "purchaseToken")
    protected String _purchaseToken = null;

    @DatabaseField(columnName = "userId")
    protected String _userId = null;

    @DatabaseField(columnName = "startDate")
    protected Date _startDate = null;

    @DatabaseField(columnName = "endDate")
    protected Date _endDate = null;

    /**
     * Used when ORMLite loads a row.
     */
    Subscription()
    {
        super();
    }

    Subscription(Receipt receipt)
    {
        // Java requires the superclass constructor to run first, so a null receipt still goes
        // through super(NEW_INSTANCE) before the exception below is thrown.
        super(NEW_INSTANCE);

        if(receipt == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        // The six fields are taken as given, nulls included; a receipt with no end date yields a
        // subscription that counts as running.
        _productId = receipt.productId;
        _marketplace = receipt.marketplace;
        _purchaseToken = receipt.purchaseToken;
        _userId = receipt.userId;
        _startDate = receipt.subscriptionStartDate;
        _endDate = receipt.subscriptionEndDate;
    }

    @Override
    public void postConstruct()
    {
        // The instance is registered with addToCache before the superclass post-construction step
        // runs, the same order Section uses.
        addToCache(Subscription.class);
        super.postConstruct();
    }

    public SubscriptionHashKey getHashKey()
    {
        _readLock.lock();
        try
        {
            // A fresh key is built on each call, so it reflects the fields at that moment; because
            // the key copies the start date, it keeps its hash even if this Date is later changed.
            return new SubscriptionHashKey(_marketplace, _productId, _userId, _startDate);
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getProductId()
    {
        _readLock.lock();
        try
        {
            return _productId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Marketplace getMarketplace()
    {
        _readLock.lock();
        try
        {
            return _marketplace;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getPurchaseToken()
    {
        _readLock.lock();
        try
        {
            return _purchaseToken;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getUserId()
    {
        _readLock.lock();
        try
        {
            return _userId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Date getStartDate()
    {
        _readLock.lock();
        try
        {
            return _startDate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Null while the subscription runs.
     */
    public Date getEndDate()
    {
        _readLock.lock();
        try
        {
            return _endDate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Takes the purchase token and the end date of a newer receipt for the same subscription. A
     * changed end date is dispatched as "endDate". Returns true when anything changed.
     */
    public boolean updateWith(ModificationKey modificationKey, Receipt receipt)
    {
        if(!validateKey(modificationKey))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        if(receipt == null)
        {
            throw new IllegalArgumentException("Input parameter can not be null");
        }

        List<PropertyChange<Subscription>> changes = new ArrayList<PropertyChange<Subscription>>();
        _writeLock.lock();
        try
        {
            // getHashKey takes the read lock while this thread holds the write lock, which works
            // only if the inherited locks allow that. For example, a renewal with the same
            // marketplace, product, user and start date but a later end date passes, while a
            // receipt with another start date throws.
            if(!new SubscriptionHashKey(receipt.marketplace, receipt.productId, receipt.userId, receipt.subscriptionStartDate).equals(getHashKey()))
            {
                throw new IllegalArgumentException("A Subscription cannot be updated with a Receipt of another subscription");
            }

            // A null token in the receipt leaves the stored token as it is, so a receipt without a
            // token cannot erase it.
            if(receipt.purchaseToken != null && !receipt.purchaseToken.equals(_purchaseToken))
            {
                changes.add(new PropertyChange<Subscription>(this, "purchaseToken", _purchaseToken, receipt.purchaseToken));
                _purchaseToken = receipt.purchaseToken;
            }

            // Objects.equal treats two nulls as equal, so null to null is no change. A dated
            // receipt for a running subscription records a change, and a receipt with a null end
            // date clears a stored one, so the subscription counts as running again.
            if(!Objects.equal(_endDate, receipt.subscriptionEndDate))
            {
                changes.add(new PropertyChange<Subscription>(this, "endDate", _endDate, receipt.subscriptionEndDate));
                _endDate = receipt.subscriptionEndDate;
            }

            if(!changes.isEmpty())
            {
                // Only the flag is cleared here; unlike Section.updateWith, no calculated property
                // changes are added to the list.
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
            // Dispatching after unlocking lets listeners on other threads read this subscription
            // through the getters without waiting on this write lock. Because the dispatch sits in
            // finally, an exception thrown before any change leaves the list empty and nothing is
            // sent.
            if(!changes.isEmpty())
            {
                _changedSignal.dispatch(changes);
            }
        }

        return !changes.isEmpty();
    }

    /**
     * Subscriptions are not downloaded.
     */
    @Override
    public long getDownloadSize()
    {
        return 0;
    }

    /**
     * A key is accepted if this subscription or the library accepts it.
     */
    @Override
    public boolean validateKey(ModificationKey modificationKey)
    {
        // The library is asked only when this object rejects the key; before injection
        // _libraryModel is null and only this object's own key is accepted.
        return super.validateKey(modificationKey)
                || (_libraryModel != null && _libraryModel.validateKey(modificationKey));
    }

    @Override
    protected Dao<Subscription, String> getInternalDao() throws SQLException
    {
        // Returns the shared static DAO, so every instance saves through the same object created
        // in getDao.
        return getDao();
    }

    @Override
    public String toString()
    {
        return "[Subscription " + _productId + " (" + _marketplace + ") start=" + _startDate + " end=" + _endDate + "]";
    }

    /**
     * Identifies a subscription by the fields a renewal leaves alone: the store, the product, the
     * store user and the start date.
     */
    public static class SubscriptionHashKey
    {
        private final Marketplace _marketplace;
        private final String _productId;
        private final String _userId;
        private final Date _startDate;

        public SubscriptionHashKey(Marketplace marketplace, String productId, String userId, Date startDate)
        {
            _marketplace = marketplace;
            _productId = productId;
            _userId = userId;
            // Date is mutable, so a copy is kept.
            _startDate = startDate == null ? null : new Date(startDate.getTime());
        }

        @Override
        public boolean equals(Object other)
        {
            if(other == this)
            {
                return true;
            }
            if(!(other instanceof SubscriptionHashKey))
            {
                return false;
            }
            SubscriptionHashKey key = (SubscriptionHashKey) other;
            // The marketplace is compared by reference and the other three fields with null-safe
            // equality, so two keys whose fields are all null are equal.
            return _marketplace == key._marketplace
                    && Objects.equal(_productId, key._productId)
                    && Objects.equal(_userId, key._userId)
                    && Objects.equal(_startDate, key._startDate);
        }

        @Override
        public int hashCode()
        {
            // The hash uses the same four fields as equals, so equal keys give equal hashes, as
            // hash-based maps require.
            return Objects.hashCode(_marketplace, _productId, _userId, _startDate);
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                    .add("marketplace", _marketplace)
                    .add("productId", _productId)
                    .add("userId", _userId)
                    .add("startDate", _startDate)
                    .toString();
        }
    }
}
