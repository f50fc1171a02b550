CREATE TABLE IF NOT EXISTS kafka_clusters (
  id SERIAL PRIMARY KEY,
  slug TEXT NOT NULL UNIQUE,
  bootstrap_servers TEXT NOT NULL,
  schema_registry_url TEXT
);
