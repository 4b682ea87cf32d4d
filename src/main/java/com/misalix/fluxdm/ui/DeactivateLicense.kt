/*
 * Runs license deactivation, toasts its message, and calls onDeactivated only when it fails as
 * NotActivated.
 */
package com.misalix.fluxdm.ui

import com.misalix.fluxdm.FluxApp

internal suspend fun deactivateLicense(app: FluxApp, toast: (String) -> Unit, onDeactivated: () -> Unit) {
    val r = app.license.deactivate()
    toast(r.message)
    if (!r.ok && r.problem.name == "NotActivated") {
        onDeactivated()
    }
}
