/*
 * True when lastSent is over 120000 ms before timestamp: 200000 minus 50000 gives 150000, which
 * passes.
 */
package com.brarovan.wol;

import java.util.function.Predicate;

public final class StaleTimestampFilter
implements Predicate<Long> {
    public final long timestamp;

    public StaleTimestampFilter(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final boolean test(Long lastSent) {
        return timestamp - lastSent > 120000L;
    }
}
