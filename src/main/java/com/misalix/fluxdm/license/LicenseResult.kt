/*
 * Carries one license check's outcome: a problem, a message and optionally the license; ok holds
 * only for None, and isHardFailure picks out six non-retryable problems.
 */
package com.misalix.fluxdm.license

data class LicenseResult(
    val problem: LicenseProblem,
    val message: String,
    val license: LicenseInfo? = null,
) {
    val ok: Boolean get() = problem == LicenseProblem.None

    /** Irrecoverable problems; anything else may be retried. */
    fun isHardFailure(): Boolean = problem in setOf(
        LicenseProblem.Revoked, LicenseProblem.Released, LicenseProblem.OtherDevice,
        LicenseProblem.InvalidKey, LicenseProblem.Tampered, LicenseProblem.Pending,
    )
}
