/*
 * Holds a record's offset, timestamp and partition plus typed name-value pairs in four buffers,
 * one per value type. Data's append methods forward to Fields, which mutates a buffer in place and
 * returns the same instance for chaining.
 */
package io.alrelin.etl

import io.alrelin.etl.Data.Fields

import scala.collection.mutable

case class Data(
    offset: Long,
    timestamp: Long,
    partition: Int,
    fields: Fields = Fields.empty
) {
  /**
   * Returns this rather than a new Data, and copy() shares the same Fields buffers.
   */
  def appendString(field: String, value: String): Data = {
    fields.appendString(field, value)
    this
  }

  def appendLong(field: String, value: Long): Data = {
    fields.appendLong(field, value)
    this
  }

  def appendDouble(field: String, value: Double): Data = {
    fields.appendDouble(field, value)
    this
  }

  def appendBoolean(field: String, value: Boolean): Data = {
    fields.appendBoolean(field, value)
    this
  }
}

object Data {

  /**
   * Order is kept within each type's buffer but not across types, and a repeated name is appended
   * again rather than replaced.
   */
  case class Fields(
      stringFields: mutable.ArrayBuffer[(String, String)] =
        mutable.ArrayBuffer.empty[(String, String)],
      longFields: mutable.ArrayBuffer[(String, Long)] = mutable.ArrayBuffer.empty[(String, Long)],
      doubleFields: mutable.ArrayBuffer[(String, Double)] =
        mutable.ArrayBuffer.empty[(String, Double)],
      booleanFields: mutable.ArrayBuffer[(String, Boolean)] =
        mutable.ArrayBuffer.empty[(String, Boolean)]
  ) {
    def appendString(field: String, value: String): Fields = {
      stringFields.addOne(field -> value)
      this
    }

    def appendLong(field: String, value: Long): Fields = {
      longFields.addOne(field -> value)
      this
    }

    def appendDouble(field: String, value: Double): Fields = {
      doubleFields.addOne(field -> value)
      this
    }

    def appendBoolean(field: String, value: Boolean): Fields = {
      booleanFields.addOne(field -> value)
      this
    }
  }
  object Fields {
    /**
     * This is a def, so each Data built with the default gets its own fresh buffers.
     */
    def empty = Fields()
  }
}
