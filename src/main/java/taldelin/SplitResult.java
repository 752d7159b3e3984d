/*
 * Result of AbstractEdiService.split: a count and a list of interchange strings.
 */
package taldelin;

import java.util.List;

public interface SplitResult {

    int getCount();

    List<String> getInterchanges();
}
