CREATE TABLE IF NOT EXISTS _table_mappings (
  table_name TEXT PRIMARY KEY,
  cluster_slug TEXT NOT NULL,
  topic_name TEXT NOT NULL
);
CREATE TABLE IF NOT EXISTS _table_fields_mappings (
  table_name TEXT NOT NULL,
  column_name TEXT NOT NULL,
  column_type TEXT NOT NULL,
  field_name TEXT NOT NULL,
  PRIMARY KEY (table_name, column_name)
);
CREATE TABLE IF NOT EXISTS _indexed_topics (
  cluster_slug TEXT NOT NULL,
  topic_name TEXT NOT NULL,
  retention_time_in_second BIGINT NOT NULL,
  PRIMARY KEY (cluster_slug, topic_name)
);
