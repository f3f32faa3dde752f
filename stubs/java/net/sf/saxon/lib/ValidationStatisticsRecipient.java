// Stand-in for the engine class ValidationStatisticsRecipient: only what this project calls.
package net.sf.saxon.lib;

import java.util.Map;

public interface ValidationStatisticsRecipient {

    void recordValidationStatistics(Map<String, Integer> statistics);
}
