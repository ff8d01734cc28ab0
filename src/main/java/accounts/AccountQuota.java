package accounts;

/**
 * A user's quotas on the server: for each kind (0 the number of stored messages) the limit and
 * the amount used.
 */
public class AccountQuota {

	private final int[] limits;
	private final int[] used;

	public AccountQuota(int[] limits, int[] used){
		this.limits = limits;
		this.used = used;
	}

	public int getLimit(int kind){
		return kind < limits.length ? limits[kind] : 0;
	}

	public int getUsed(int kind){
		return kind < used.length ? used[kind] : 0;
	}
}
