/*
 * Holds the intent actions, extra keys and bundle keys of the market in-app billing protocol, plus
 * the enums that turn its integer codes into names. The receiver in BillingService converts
 * response-code and purchase-state integers through the bounds-checked valueOf methods here.
 */
package jp.valdefen.inappbilling;

/**
 * マーケットのアプリ内課金プロトコルで使う定数
 */
public class Consts {

	/** マーケットから返る応答コード */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * Maps by ordinal, so the constants must keep the market's numbering order; any index
		 * outside 0 to 6 becomes RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/** 購入状態（マーケットの値の順） */
	public enum PurchaseState {
		PURCHASED,
		CANCELLED_B4PURCHASE,
		REFUNDED,
		PURCHASED_PARTIAL;

		public static PurchaseState valueOf(int index) {
			// An index outside 0 to 3, such as 7, is treated as CANCELLED_B4PURCHASE rather than
			// throwing.
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELLED_B4PURCHASE;
			}
			return values[index];
		}
	}

	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String MARKET_PACKAGE = "com.android.vending";

	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	/**
	 * BillingService never tracks a negative request ID, so returning this means no response-code
	 * broadcast is awaited.
	 */
	public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;
}
