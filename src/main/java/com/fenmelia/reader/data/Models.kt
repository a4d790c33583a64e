/*
 * Serializes an annotation record into a JSONObject, with its rectangles nested as an array and
 * its extra data as an object.
 */
package com.fenmelia.reader.data

import org.json.JSONArray
import org.json.JSONObject

fun AnnotationRecord.toJson(): JSONObject = JSONObject().apply {
    put("pageIndex", pageIndex)
    put("type", type)
    // Writes the color as eight uppercase hex digits, so 0xFFFF0000 becomes "#FFFF0000".
    put("color", "#%08X".format(colorArgb))
    put("rects", JSONArray(RectN.listToJson(rects)))
    put("quote", quote)
    put("note", note)
    put("startChar", startChar)
    put("endChar", endChar)
    put("tag", tag)
    put("createdAt", createdAt)
    put("updatedAt", updatedAt)
    // A blank extra is left out; a non-blank extra that is not a JSON object makes JSONObject
    // throw JSONException.
    if (extra.isNotBlank()) {
        put("extra", JSONObject(extra))
    }
}
