/*
 * Contract for turning a source value of type T into Data.Fields.
 */
package io.alrelin.etl.mapper
import io.alrelin.etl.Data

trait Mapper[T]:
  def extractData(data: T): Data.Fields
