/*
 * Holds the X12 interchange strings that split produced, one for each transaction set it kept. The
 * count is the list's size, and the list is returned as given.
 */
package taldelin.core.edi;

import taldelin.SplitResult;

import java.util.List;

/**
 * The interchanges that split made, one a transaction set.
 */
class EdiSplitResult implements SplitResult {

    private final List<String> interchanges;

    EdiSplitResult(List<String> interchanges) {
        this.interchanges = interchanges;
    }

    @Override
    public int getCount() {
        return interchanges.size();
    }

    @Override
    public List<String> getInterchanges() {
        return interchanges;
    }
}
