/*
 * A zero-argument callback that asks the library view model to refresh device files.
 */
package com.fenmelia.reader.ui

internal class RefreshDeviceFilesAction(
    private val vm: LibraryViewModel,
) : () -> Unit {
    override fun invoke() = vm.refreshDeviceFiles()
}
