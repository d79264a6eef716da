// Stand-in for the claim result of xaero.pac.common.claims.result.api (claim-mod API; not the real class).
package xaero.pac.common.claims.result.api;

public final class ClaimResult<C> {
    public enum Type {
        SUCCESSFUL_CLAIM(true), SUCCESSFUL_UNCLAIM(true), SUCCESSFUL_FORCELOAD(true), SUCCESSFUL_UNFORCELOAD(true),
        ALREADY_CLAIMED(false), NOT_CLAIMED(false), NOT_YOURS(false);

        public final boolean success;

        Type(boolean success) {
            this.success = success;
        }
    }

    private final C claimResult;
    private final Type resultType;

    public ClaimResult(C claimResult, Type resultType) {
        this.claimResult = claimResult;
        this.resultType = resultType;
    }

    public Type getResultType() {
        return resultType;
    }
}
