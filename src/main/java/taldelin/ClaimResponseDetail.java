/*
 * Immutable record of one claim response: payer and submitter ids, status codes, amount and status
 * date.
 */
package taldelin;

import java.math.BigDecimal;

public record ClaimResponseDetail(
    String submitterClaimId,
    String payerClaimId,
    String categoryCode,
    String statusCode,
    String entityCode,
    String actionCode,
    BigDecimal amount,
    String statusDate)
{}
