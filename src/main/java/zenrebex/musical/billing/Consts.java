package zenrebex.musical.billing;

/**
 * The names and codes of the Market's in-app billing requests and answers.
 */
public class Consts
{
	/** The codes the Market answers a request with, in the order of their numbers. */
	public enum ResponseCode
	{
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index)
		{
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length)
			{
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** The states of an order, in the order of their numbers. */
	public enum PurchaseState
	{
		PURCHASED,
		CANCELED,
		REFUNDED;

		public static PurchaseState valueOf(int index)
		{
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length)
			{
				return CANCELED;
			}
			return values[index];
		}
	}

	// The requests
	public static final String METHOD_CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String METHOD_REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String METHOD_RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// The keys of a request's Bundle
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	// The keys of an answer's Bundle; each order is a Bundle with the item id, the developer
	// payload and the two keys below
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_ORDERS = "ORDERS";
	public static final String ORDER_PURCHASE_STATE = "PURCHASE_STATE";
	public static final String ORDER_PURCHASE_TIME = "PURCHASE_TIME";
}
