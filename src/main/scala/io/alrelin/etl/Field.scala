/*
 * Describes one table column and renders it as an SQL column definition made of the type name plus
 * an optional NOT NULL.
 */
package io.alrelin.etl

case class Field(
    field: String,
    columnType: ColumnType,
    nullable: Boolean = true,
    indexed: Boolean = false
) {

  def toColumnDefinition: String = {
    val sqlType = columnType match {
      case ColumnType.STRING =>
        "TEXT"
      case ColumnType.INT =>
        "INTEGER"
      case ColumnType.LONG =>
        "BIGINT"
      case ColumnType.DOUBLE =>
        "DOUBLE PRECISION"
      case ColumnType.TIMESTAMP =>
        "TIMESTAMP WITH TIME ZONE"
      case ColumnType.BOOLEAN =>
        "BOOLEAN"
    }

    // For example, a non-nullable LONG field yields "BIGINT NOT NULL" and a nullable STRING yields
    // just "TEXT".
    s"$sqlType$notNullConstraint"
  }

  private def notNullConstraint: String =
    if (nullable) {
      ""
    } else {
      " NOT NULL"
    }
}
