package com.solvilia.dpstips.native_.utils;

import java.util.Iterator;
import java.util.List;

/**
 * An iterator for a list
 * that supports multiple traversal types that may start with an arbitrary index
 * and can transparently wrap around the end of a list.
 */
public class DpsIterator<T> implements Iterator<T>
{
    /**
     * Both types alternate between the forward and backward counters after the initial range. They
     * differ only in which side is taken first.
     */
    public static enum TraversalType
    {
        /**
         * Forward and backward iteration using the starting index as the base,
         * preferring higher indices for the next index.
         * (eg: starting index 2, for a list with 5 elements:
         * [2, 3, 1, 4, 0]
         */
        OUTWARD_HIGH_INDEX_FIRST,

        /**
         * {@link #OUTWARD_HIGH_INDEX_FIRST OUTWARD_HIGH_INDEX_FIRST}, preferring lower indices for
         * the next index. (eg: starting index 2, for a list with 5 elements: [2, 1, 3, 0, 4].
         */
        OUTWARD_LOW_INDEX_FIRST
    }

    /**
     * The ordered list of elements to traverse and return.
     */
    private final List<T> _list;

    /**
     * The traversal type.
     */
    private final TraversalType _traversalType;

    /**
     * Whether to wrap around the start/end of the list if one of the edges is reached.
     */
    private final boolean _wrapsAround;

    /**
     * The starting index of the iteration.
     */
    private final int _firstInitialIndex;

    /**
     * The end index of the iteration.
     */
    private final int _lastInitialIndex;

    /**
     * The current index.
     */
    private int _currentIndex = 0;

    // Counters to determine the current index during an iteration by different traversal types.
    private int _backwardCounter = 0;
    /**
     * The backward counter starts at the first initial index and only decreases. The forward
     * counter starts at the last initial index and only increases.
     */
    private int _forwardCounter = 0;

    /**
     * Number of outward steps taken. Its parity picks the side, and it caps how long the traversal
     * can run.
     */
    private int _numIterations = 0;

    /**
     * Creates a new iterator for the provided list.
     * <p/>
     * Often, if this iterator is used to display the first index before any other options and
     * then moves onto the other indices in the order specified, passing the first index as the
     * start index is sufficient. If all of the elements of the list are to be explicitly included,
     * passing the same values as the first and last index is sufficient.
     *
     * @param list the list to return the elements of.
     * @param firstInitialIndex the index to start the iteration with.
     * @param lastInitialIndex the index to end the beggining portion of the iteration with.
     * @param traversalType traversal type to use. See {@link #TraversalType TraversalType}.
     * @param wrapsAround whether to wrap around the start/end of the list if the list is exhausted
     * before returning to the initial index.
     */
    private DpsIterator(List<T> list,
                        int firstInitialIndex,
                        int lastInitialIndex,
                        TraversalType traversalType,
                        boolean wrapsAround)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }

        // An empty list skips the index checks, so any indices are accepted and hasNext() is false
        // from the start.
        if (!list.isEmpty())
        {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex +
                        " is not contained within the list size " + list.size());
            }

            if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex +
                        " is not contained within the list size " + list.size());
            }

            if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex +
                        " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        
        _list = list;
        // Example: a list of 6 with first 1 and last 3, high index first, returns 1, 2, 3, 4, 0,
        // 5.
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    /**
     * Creates a new iterator for the provided list. A single index is specified, which will be
     * used as the starting point.
     *
     * @param list the list to return the elements of.
     * @param startingIndex the index to start the iteration with.
     * @param traversalType traversal type to use. See {@link #TraversalType TraversalType}.
     * @param wrapsAround whether to wrap around the start/end of the list if the list is exhausted
     * before returning to the initial index.
     */
    public DpsIterator(List<T> list,
                       int startingIndex,
                       TraversalType traversalType,
                       boolean wrapsAround)
    {
        this(list, startingIndex, startingIndex, traversalType, wrapsAround);
    }

    /**
     * Returns whether the iterator has not yet traversed the entire list.
     *
     * @return whether or not the iterator has more elements to return.
     */
    @Override
    public boolean hasNext()
    {
        // -1 is the end marker. An index equal to the list size also ends the traversal.
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    /**
     * Returns the next object depending on the traversal type.
     * <p/>
     * Note: REMOVE operations are NOT supported!
     *
     * @return the next object in the traversal.
     */
    @Override
    public T next()
    {
        // Calling this after hasNext() is false makes List.get throw IndexOutOfBoundsException.
        T element = _list.get(_currentIndex);

        // Indices from the first up to, but not including, the last initial index are returned in
        // ascending order before any outward step is taken.
        if (_currentIndex >= _firstInitialIndex &&
            _currentIndex < _lastInitialIndex)
        {
            _currentIndex++;
        }
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                {
                    // Once every index outside the initial range has been reached, -1 ends the
                    // traversal, so a wrapping iterator always terminates.
                    int nextIndex = _numIterations >=
                                    _list.size() - (_lastInitialIndex - _firstInitialIndex + 1) ?
                                    -1 :
                                    getNextIndex();

                    _currentIndex = nextIndex;
                    break;
                }

                default:
                {
                    throw new UnsupportedOperationException("Unsupported traversal type: " +
                                                            _traversalType);
                }
            }
        }

        return element;
    }

    private int getNextIndex()
    {
        int nextIndex;

        switch (_traversalType)
        {
            case OUTWARD_HIGH_INDEX_FIRST:
                // Even steps go forward and odd steps go backward. The post-increment tests the
                // count from before this step.
                if (_numIterations++ % 2 == 0)
                {
                    nextIndex = ++_forwardCounter;
                }
                else
                {
                    nextIndex = --_backwardCounter;
                }

                break;

            case OUTWARD_LOW_INDEX_FIRST:
                if (_numIterations++ % 2 == 0)
                {
                    nextIndex = --_backwardCounter;
                }
                else
                {
                    nextIndex = ++_forwardCounter;
                }

                break;

            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " +
                                                        _traversalType);
        }

        // Without wrapping, an exhausted side hands the step to the other side, so start 4 in a
        // list of 5 yields 4, 3, 2, 1, 0.
        if (nextIndex < 0)
        {
            if (_wrapsAround)
            {
                // Example: -1 in a list of 5 becomes 4.
                nextIndex = nextIndex + _list.size();
            }
            else
            {
                nextIndex = ++_forwardCounter;
            }
        }
        else if (nextIndex >= _list.size())
        {
            if (_wrapsAround)
            {
                // Example: 5 in a list of 5 becomes 0.
                nextIndex = nextIndex % _list.size();
            }
            else
            {
                nextIndex = --_backwardCounter;
            }
        }

        return nextIndex;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }

    /**
     * Returns the index of the next item that will be returned by next();
     */
    public int getIndexOfNextItem()
    {
        // Returns -1 once the traversal is over.
        return hasNext() ? _currentIndex : -1;
    }
}
