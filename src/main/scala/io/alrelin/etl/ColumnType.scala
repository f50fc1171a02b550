package io.alrelin.etl

/**
 * Enumeration for the column types supported by the ETL process
 * Add more types as needed
 */
enum ColumnType {
  case STRING
  case INT
  case LONG
  case DOUBLE
  case BOOLEAN
  case TIMESTAMP
}

object ColumnType {
  def fromDb(columnType: String): ColumnType =
    // Matching ignores case; any other type name throws a MatchError.
    columnType.toUpperCase match {
      case "TIMESTAMP WITH TIME ZONE" => TIMESTAMP
      case "INTEGER" => INT
      case "TEXT" => STRING
      case "BOOLEAN" => BOOLEAN
      case "DOUBLE PRECISION" => DOUBLE
      case "BIGINT" => LONG
    }
}
