/*
 * Loads CSV files into one Postgres table per cluster and topic pair. Two bookkeeping tables
 * record which table belongs to which pair (_table_mappings) and which column holds which field
 * (_table_fields_mappings). writeCsvToStore first resolves the table and column names and creates
 * or alters the table in one transaction, then streams the file in with COPY in a second
 * transaction. dropOldTopics drops tables for pairs that are no longer configured, and purgeTopics
 * deletes rows older than each topic's retention.
 */
package io.alrelin.etl.repository.postgres

import cats.data.NonEmptyList
import cats.effect.Resource
import cats.implicits._
import doobie.free.connection.ConnectionIO
import doobie.implicits._
import doobie.postgres.implicits._
import doobie.util.fragment.Fragment
import doobie.util.fragments
import io.alrelin.core.domain.clusters.values.ClusterSlug
import io.alrelin.core.domain.sql.IndexedTopic
import io.alrelin.database.datasource.EtlDataSource
import io.alrelin.devtools.api.common.types.cluster.TopicName
import io.alrelin.etl.repository.EtlStoreRepository
import io.alrelin.etl.{ColumnType, Field, Shrinker}
import zio.interop.catz._
import zio.{Clock, Task, URLayer, ZLayer}

import java.io.{BufferedReader, File, FileInputStream, InputStreamReader}
import java.nio.charset.StandardCharsets
import java.time.Instant
object PostgresEtlStoreRepository {

  def layer: URLayer[EtlDataSource.Present, EtlStoreRepository] = ZLayer.fromFunction(new PostgresEtlStoreRepository(_))
}

class PostgresEtlStoreRepository(datasource: EtlDataSource.Present) extends EtlStoreRepository {

  /**
   * 63 is the Postgres default identifier length limit, so longer generated names are cut to fit.
   */
  private val MaxTableNameLength  = 63
  private val MaxColumnNameLength = 63

  /**
   * Names are spliced in with Fragment.const rather than bound as parameters, so embedded quotes
   * are doubled, e.g. a"b becomes "a""b".
   */
  private def quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""

  /**
   * The model and the data are committed separately, so a failed COPY leaves any created table,
   * added columns and mappings in place; orDie turns either failure into a defect.
   */
  override def writeCsvToStore(cluster: ClusterSlug, topicName: TopicName, headers: List[Field], file: File): Task[Unit] = {
    for {
      (tableName, columns) <- prepareModel(cluster, topicName, headers).transact(datasource.doobieTransactor).orDie
      _                    <- insertData(tableName, columns, file).transact(datasource.doobieTransactor).orDie
    } yield ()
  }

  override def dropOldTopics(configuration: List[IndexedTopic]): Task[Unit] =
    (for {
      existingTopics <- sql"SELECT cluster_slug, topic_name, table_name FROM _table_mappings".query[(ClusterSlug, TopicName, String)].to[List]
      configuredTopics = configuration.map(topic => (topic.cluster, topic.name)).toSet
      // Keeps only the tables whose cluster and topic pair is absent from the configuration.
      tablesToDelete = existingTopics.collect {
        case (cluster, topicName, tableName) if !configuredTopics.contains((cluster, topicName)) => tableName
      }
      // fromList gives None on an empty list, so nothing runs; this also keeps fragments.in from
      // getting an empty list.
      _ <- NonEmptyList.fromList(tablesToDelete).traverse_ { tables =>
        val deleteTableEntries  = sql"DELETE FROM _table_mappings WHERE " ++ fragments.in(fr"table_name", tables)
        val deleteFieldsEntries = sql"DELETE FROM _table_fields_mappings WHERE " ++ fragments.in(fr"table_name", tables)
        // Builds a single statement such as DROP TABLE "a", "b".
        val deleteTable         = sql"DROP TABLE " ++ Fragment.const(quoteIdentifier(tables.head)) ++ tables.tail.foldMap(table => Fragment.const(s", ${quoteIdentifier(table)}"))
        // Mapping rows and tables are removed in the same transaction, so they stay consistent
        // with each other.
        deleteTableEntries.update.run *> deleteFieldsEntries.update.run *> deleteTable.update.run
      }
    } yield ()).transact(datasource.doobieTransactor).orDie

  override def purgeTopics(configuration: List[IndexedTopic]): Task[Unit] =
    for {
      // The time is read once, so every topic's cutoff uses the same reference. E.g. retention
      // 3600 read at 12:00 deletes rows with __timestamp before 11:00.
      offsetDatetime <- Clock.currentDateTime
      // Each topic is cleaned in its own transaction; a failure stops the remaining topics and is
      // returned rather than turned into a defect.
      _ <- configuration.traverse_ { topic =>
        cleanOldData(topic.cluster, topic.name, offsetDatetime.toInstant.minusSeconds(topic.retentionTimeInSecond))
      }
    } yield ()

  private def cleanOldData(clusterSlug: ClusterSlug, topicName: TopicName, limit: Instant): Task[Unit] =
    (for {
      optTableName <- sql"SELECT table_name FROM _table_mappings WHERE topic_name=$topicName and cluster_slug=$clusterSlug"
        .query[String]
        .option
      // A topic with no mapping has no table yet, so nothing is deleted.
      _ <- optTableName.traverse_ { tableName =>
        val tableNameFragment = Fragment.const(quoteIdentifier(tableName))
        sql"DELETE FROM $tableNameFragment WHERE __timestamp < $limit".updateWithLabel("purge_topic_table").run
      }
    } yield ()).transact(datasource.doobieTransactor)

  /**
   * The table name must come first because the column lookups and the table DDL use it. The
   * returned fields carry the resolved column names, not the original field names.
   */
  private def prepareModel(clusterSlug: ClusterSlug, topicName: TopicName, fields: List[Field]) =
    for {
      tableName <- getTableName(clusterSlug, topicName)
      columns   <- getColumns(tableName, fields)
      _         <- touchTable(tableName, columns)
    } yield (tableName, columns)

  private def touchTable(tableName: String, fields: List[Field]) =
    for {
      currentFields <- getTableFields(tableName)
      // No columns found means the table does not exist yet. An empty field list creates nothing.
      _             <- NonEmptyList.fromList(fields).traverse(nel => createTable(tableName, nel)).whenA(currentFields.isEmpty)
      _ <- updateTable(tableName, fields, currentFields)
        .whenA(currentFields.nonEmpty) // updating a table that has just been created is useless
    } yield ()

  private def getTableFields(tableName: String): ConnectionIO[List[Field]] = {
    sql"""
      SELECT column_name, data_type
      FROM information_schema.columns
      WHERE table_name = $tableName;
  """
      .queryWithLabel[(String, String)]("get_topic_table_fields")
      .map { case (columnName, columnType) =>
        Field(columnName, ColumnType.fromDb(columnType))
      }
      .to[List]
  }

  private def createTable(tableName: String, fields: NonEmptyList[Field]): ConnectionIO[Int] = {
    val field       = fields.head
    val column      = field.field
    val firstColumn = Fragment.const(s"${quoteIdentifier(column)} ${field.toColumnDefinition}")
    val nextColumns = fields.tail.foldMap { case f @ Field(column, _, _, _) =>
      Fragment.const(s", ${quoteIdentifier(column)} ${f.toColumnDefinition}")
    }
    val createTableQuery = Fragment.const(s"CREATE TABLE ${quoteIdentifier(tableName)} (") ++ firstColumn ++ nextColumns ++ Fragment.const(")")
    createTableQuery.updateWithLabel("create_topic_table").run
  }

  private def updateTable(tableName: String, fields: List[Field], currentFields: List[Field]) = {
    // Fields are matched by name and type, so ColumnType.fromDb must map the database type back to
    // the same ColumnType for an existing column to be recognised.
    val existingFields = currentFields.map(field => field.field -> field.columnType).toSet
    val nelNewFields = NonEmptyList.fromList(
      fields
        .filter(field => !existingFields.contains(field.field -> field.columnType))
    )
    // None when every field already exists, so no ALTER is sent.
    nelNewFields.traverse { newFields =>
      val firstColumn = Fragment.const(s"ADD COLUMN ${quoteIdentifier(newFields.head.field)} ${newFields.head.toColumnDefinition}")
      val nextColumns = newFields.tail.foldMap { case f @ Field(column, _, _, _) =>
        Fragment.const(s", ADD COLUMN ${quoteIdentifier(column)} ${f.toColumnDefinition}")
      }
      // One statement, e.g. ALTER TABLE "t" ADD COLUMN "a" …, ADD COLUMN "b" ….
      val updateTableQuery = Fragment.const(s"ALTER TABLE ${quoteIdentifier(tableName)} ") ++ firstColumn ++ nextColumns
      updateTableQuery.updateWithLabel("update_topic_table").run
    }
  }

  private def getColumns(tableName: String, fields: List[Field]) =
    // Runs field by field, so a mapping inserted for one field is visible to the collision checks
    // of the fields after it.
    fields.traverse(field => getColumn(tableName, field))

  private def getColumn(tableName: String, field: Field): doobie.ConnectionIO[Field] = {

    // The candidates are the name shrunk to 63 characters, then the name shrunk to 60 with _2
    // through _98 appended (the range end is exclusive). The suffix of at most three characters
    // keeps each candidate within 63.
    def columnNameGenerator(field: Field) = {
      val baseColumnName        = Shrinker.shrink(field.field, MaxColumnNameLength)
      val prefixColumnName      = Shrinker.shrink(field.field, MaxColumnNameLength - 3)
      val columnNamesOnCollision = LazyList.range(start = 2, end = 99).map(i => s"${prefixColumnName}_$i")
      baseColumnName #:: columnNamesOnCollision
    }

    // True when no mapping in this table uses the column name for another field or with another
    // type, so a field's own earlier mapping is reused.
    def detectCollisionQuery(tableName: String, field: Field, columnName: String) =
      sql"""SELECT NOT EXISTS (
        SELECT * FROM _table_fields_mappings
        WHERE (table_name = $tableName AND column_name=$columnName AND field_name!=${field.field}) OR (table_name = $tableName AND column_name=$columnName AND column_type != ${field.columnType.toString})
      )""".query[Boolean].unique

    for {
      // findM runs the checks lazily and stops at the first free name.
      maybeColumnName <- columnNameGenerator(field).findM(detectCollisionQuery(tableName, field, _))
      // When all 98 candidates collide, the exception aborts the transaction.
      columnName      = maybeColumnName.getOrElse(throw new RuntimeException(s"Can't find column name for field ${field}"))
      // If the row conflicts with an existing one, nothing is written, so repeated loads of the
      // same field leave the mapping unchanged.
      _ <- sql"""
        INSERT INTO _table_fields_mappings(table_name, column_name, column_type, field_name)
        VALUES ($tableName, $columnName, ${field.columnType.toString}, ${field.field})
        ON CONFLICT DO NOTHING
      """.updateWithLabel("insert_topic_fields_mapping").run
    } yield field.copy(field = columnName)
  }

  private def getTableName(clusterSlug: ClusterSlug, topicName: TopicName) = {
    // E.g. cluster c1 and topic orders give c1_orders.
    val clusterAndTopic = s"${clusterSlug}_$topicName"

    def tableNameGenerator(clusterAndTopic: String) = {
      // Table names are cut with a plain substring, whereas column names go through Shrinker.
      val baseTableName         = clusterAndTopic.substring(0, Math.min(clusterAndTopic.size, MaxTableNameLength))
      val prefixTableName       = clusterAndTopic.substring(0, Math.min(clusterAndTopic.size, MaxTableNameLength - 3))
      val tableNamesOnCollision = LazyList.range(start = 2, end = 99).map(i => s"${prefixTableName}_$i")
      baseTableName #:: tableNamesOnCollision
    }

    // True when the name is unused or already mapped to this same cluster and topic.
    def detectCollisionQuery(topicName: TopicName, clusterSlug: ClusterSlug, tableName: String) =
      sql"""SELECT NOT EXISTS (
        SELECT * FROM _table_mappings
        WHERE table_name=$tableName AND (topic_name!=$topicName OR cluster_slug!=$clusterSlug)
      )""".query[Boolean].unique

    for {
      maybeTableName <- tableNameGenerator(clusterAndTopic).findM(detectCollisionQuery(topicName, clusterSlug, _))
      tableName      = maybeTableName.getOrElse(throw new RuntimeException(s"Can't find table name for topic ${topicName}"))
      _ <- sql"""
        INSERT INTO _table_mappings(table_name, cluster_slug, topic_name)
        VALUES ($tableName, $clusterSlug, $topicName)
        ON CONFLICT DO NOTHING
      """.updateWithLabel("insert_topic_table_mapping").run
    } yield tableName
  }

  private def insertData(tableName: String, columns: List[Field], file: File): ConnectionIO[Long] = {

    // Quoted column names, in the order of columns.
    val headers = columns.map(f => quoteIdentifier(f.field)).mkString(", ")

    import doobie.FC
    import doobie.postgres.{PFCM, PHC}
    // The COPY column list follows the order of columns, which must match the CSV column order;
    // without HEADER every line is loaded as a row. The file is closed once the copy ends.
    Resource.fromAutoCloseable(FC.delay(new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)))).use(reader =>
      PHC.pgGetCopyAPI(
        PFCM.copyIn(
          s"""COPY ${quoteIdentifier(tableName)} ($headers) FROM STDIN (FORMAT CSV)""",
          reader
        )
      )
    )
  }

}
