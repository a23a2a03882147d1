package com.minevel.aiqua.sdk

/** The LINE link's query parameters that its "qg_line_click" event carries. */
object LineQueryKeys {
    @JvmField
    val keys = arrayOf("_lnuid", "_lnchid", "aiqua_attr")
}
