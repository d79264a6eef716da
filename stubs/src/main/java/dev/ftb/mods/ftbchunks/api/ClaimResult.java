// Stand-in for the claim result of dev.ftb.mods.ftbchunks.api (claim-mod API; not the real type).
package dev.ftb.mods.ftbchunks.api;

public enum ClaimResult {
    SUCCESS, ALREADY_CLAIMED, NOT_CLAIMED, NOT_OWNER, ALREADY_FORCE_LOADED, NOT_FORCE_LOADED;

    public boolean isSuccess() {
        return this == SUCCESS;
    }
}
