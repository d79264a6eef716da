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

    private final Type resultType;

    /** Only the result type is kept (the claim state it concerns is not read by the mod). */
    public ClaimResult(C claimResult, Type resultType) {
        this.resultType = resultType;
    }

    public Type getResultType() {
        return resultType;
    }
}
