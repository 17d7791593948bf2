/*
 * Adapts a BusTNRIterator to java.util.Iterator so it works with standard iteration code. Each
 * IOException from hasNext or getNext is rethrown as an unchecked RuntimeException that wraps it.
 */
package com.lanvebex.fcs.syncserver;

import java.io.IOException;
import java.util.Iterator;

public class BusTNRIteratorWrapper implements Iterator<BusTNR>{

    private BusTNRIterator itr ;
    
    public BusTNRIteratorWrapper(BusTNRIterator itr) {
        this.itr = itr ;
    }
    
    @Override
    public boolean hasNext() {
        try {
            return itr.hasNext();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public BusTNR next() {
        try {
            return itr.getNext();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
