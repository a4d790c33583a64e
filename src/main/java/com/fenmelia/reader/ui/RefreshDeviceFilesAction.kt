package com.fenmelia.reader.ui

internal class RefreshDeviceFilesAction(
    private val receiver: LibraryViewModel,
) : () -> Unit {
    /**
     * Each call refreshes device files on this same view model.
     */
    override fun invoke() = receiver.refreshDeviceFiles()
}
