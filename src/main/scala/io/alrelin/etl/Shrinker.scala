/*
 * Shortens a dot-separated name to fit maxSize by cutting its segments from the left, keeping at
 * least one character of each, until the overflow is used up.
 */
package io.alrelin.etl

object Shrinker:
  def shrink(field: String, maxSize: Int): String =
    if field.size > maxSize then
      var overflowSize = field.size - maxSize
      var chunks       = List.empty[String]

      for chunk <- field.split('.') do
        if overflowSize > 0 && chunk.nonEmpty then
          // For example, "abc.defg" with maxSize 5 has overflow 3, so "abc" becomes "a" and "defg"
          // becomes "def", giving "a.def".
          val prefixSizeToKept = Math.max(1, chunk.size - overflowSize)
          chunks = chunk.substring(0, prefixSizeToKept) :: chunks
          overflowSize -= (chunk.size - prefixSizeToKept)
        else chunks = chunk :: chunks

      chunks.reverse.mkString(".")
    else field
