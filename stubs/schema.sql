-- Stand-in for the PACS database schema: the tables that the task scripts use, in their plainest form.
CREATE TABLE IF NOT EXISTS dicom_objects (study VARCHAR NOT NULL, file VARCHAR NOT NULL, host VARCHAR,
    user_id VARCHAR, study_date DATE, file_size BIGINT, from_obsolete BOOLEAN, registered TIMESTAMP,
    PRIMARY KEY (study, file));
CREATE TABLE IF NOT EXISTS object_references (type VARCHAR, name VARCHAR, owner VARCHAR);
CREATE TABLE IF NOT EXISTS user_lists (user_id VARCHAR, name VARCHAR, definition VARCHAR);
CREATE TABLE IF NOT EXISTS user_actions (user_id VARCHAR, name VARCHAR, definition VARCHAR);
