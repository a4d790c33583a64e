/*
 * Lists the three reading color modes: day, sepia and night.
 */
package com.fenmelia.reader.data

enum class ColorMode { DAY, SEPIA, NIGHT }
