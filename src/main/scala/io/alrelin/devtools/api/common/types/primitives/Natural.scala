/*
 * Declares Natural as an opaque subtype of Int, built by unsafe without any check on the value.
 */
package io.alrelin.devtools.api.common.types.primitives

opaque type Natural <: Int = Int

object Natural:
  def unsafe(value: Int): Natural = value
