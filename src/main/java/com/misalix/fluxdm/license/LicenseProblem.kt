package com.misalix.fluxdm.license

/** Why a check did not pass. */
enum class LicenseProblem {
    /**
     * None means the check passed; LicenseResult.ok tests exactly this.
     */
    None,
    NotActivated,
    Tampered,
    OtherDevice,
    OfflineTooLong,
    Revoked,
    Released,
    Pending,
    InvalidKey,
    Network,
    Server,
}
