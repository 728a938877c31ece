package com.dorvoro.app.api

/** Page size for shared listings. */
object SharedPage {
  /**
   * Const values are inlined into callers, so changing it requires recompiling them.
   */
  const val SIZE = 100
}
