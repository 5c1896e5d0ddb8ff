/*
 * Base for view models that wrap one model object and the article it belongs to, giving subclasses
 * a read/write lock pair and an injected SignalFactory.
 */
package com.solvilia.dpstips.native_.folioview.model;

import com.solvilia.dpstips.native_.MainApplication;
import com.solvilia.dpstips.native_.model.Article;
import com.solvilia.dpstips.native_.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T>
{
    @Inject SignalFactory _signalFactory;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public final T model;
    public final Article article;

    public enum DispatchChange
    {
        YES,
        NO,
    }

    public ContentViewModel( T model, Article article )
    {
        if ( model == null )
        {
            throw new IllegalArgumentException( "Overlay must not be null" );
        }

        this.model = model;
        this.article = article;

        // Injection runs inside this constructor, so _signalFactory is set before any subclass
        // constructor body runs; a null model has already been rejected above.
        MainApplication.getApplication().getApplicationGraph().inject( this );
    }
}
