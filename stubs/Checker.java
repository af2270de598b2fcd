/**
 * STAND-IN for the SMS billing SDK's Checker, which can't be had here. It sends nothing and
 * always answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class Checker {
	private static boolean paid = false;

	private Checker() {
	}

	/** The billing call: true once the SMS for the given service and product is paid. */
	public static boolean verify(String serviceCode, String productCode) {
		return paid;
	}

	/** For tests only. */
	static void setPaid(boolean answer) {
		paid = answer;
	}
}
