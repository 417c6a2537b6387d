package evretro.umovfourallmpaymentprovider.model;

/**
 * Answer of the issue-authorized-transaction call: the transaction it recorded, in the same shape
 * as the transaction-details answer.
 */
public class IssueAuthorizedTransactionResponse extends TransactionDetailsResponse {
}
