/*
 * Names the source a device scan used; NONE covers unknown values.
 */
package com.fenmelia.reader.data

enum class DeviceScanMode { ALL_FILES, FOLDERS, MEDIA_STORE, NONE }
