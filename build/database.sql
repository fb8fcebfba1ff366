-- Empty shop database shipped as src/main/assets/toba.db (R.string.database_name).
-- Rebuild: rm -f src/main/assets/toba.db && sqlite3 src/main/assets/toba.db < build/database.sql
-- Columns are the public fields of the entity classes (ObjectStorage maps them by name);
-- _dbVersion 4 = Database.getSupportedDbVersion(), so a fresh install runs no upgrade step.
PRAGMA page_size=1024;
CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');
CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO metadata VALUES ('_dbVersion', '4');
CREATE TABLE Settings (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE SyncInfo (table_name TEXT PRIMARY KEY, modified_max INTEGER);
CREATE TABLE SavedCorrection (id INTEGER PRIMARY KEY AUTOINCREMENT, correction TEXT, modified INTEGER);
CREATE TABLE Toba (id INTEGER PRIMARY KEY, name TEXT, description TEXT, active INTEGER, created INTEGER,
	modified INTEGER, lat REAL, lng REAL, address TEXT, open_mon TEXT, open_tue TEXT, open_wed TEXT,
	open_thu TEXT, open_fri TEXT, open_sat TEXT, open_sun TEXT,
	rating1 INTEGER, rating2 INTEGER, rating3 INTEGER, rating4 INTEGER, rating5 INTEGER);
CREATE INDEX location_index ON Toba(lng, lat);
