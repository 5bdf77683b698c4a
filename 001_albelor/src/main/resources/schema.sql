-- Tables of the cloud manager (PostgreSQL). Load into an empty database:
--   psql -h 127.0.0.1 -p 54329 -U albelor -d albelor -f schema.sql
-- Each key is exactly the @PrimaryKey columns of the entity bean mapped to the table.

CREATE TABLE cc_cloud_type_mst (
	cloud_id varchar(64) NOT NULL,
	cloud_name varchar(128),
	description varchar(256),
	PRIMARY KEY (cloud_id)
);
INSERT INTO cc_cloud_type_mst (cloud_id, cloud_name, description) VALUES ('AWS', 'Amazon Web Services', 'Amazon Web Services');

CREATE TABLE cc_cloud_user (
	cloud_user_id varchar(64) NOT NULL,
	cloud_user_name varchar(128),
	secret_key varchar(512),
	access_key varchar(128),
	cloud_resource_id varchar(256),
	cloud_id varchar(64),
	description varchar(256),
	cloud_user_type smallint NOT NULL,
	parent_cloud_user_id varchar(64),
	user_id varchar(64),
	reg_date timestamp NOT NULL,
	update_date timestamp NOT NULL,
	reg_user varchar(64),
	update_user varchar(64),
	PRIMARY KEY (cloud_user_id)
);

CREATE TABLE cc_cloud_instance (
	instance_id varchar(64) NOT NULL,
	instance_name varchar(128),
	cloud_account_id varchar(64),
	facility_id varchar(512),
	region varchar(64) NOT NULL,
	availavility_zone varchar(64),
	cloud_id varchar(64),
	cloud_user_id varchar(64),
	regist_status smallint NOT NULL,
	template_id varchar(64),
	reg_date timestamp NOT NULL,
	update_date timestamp NOT NULL,
	reg_user varchar(64),
	update_user varchar(64),
	PRIMARY KEY (instance_id, region)
);

CREATE TABLE cc_cloud_instance_backup (
	image_id varchar(64) NOT NULL,
	image_name varchar(128),
	cloud_id varchar(64),
	cloud_account_id varchar(64),
	cloud_user_id varchar(64),
	facility_id varchar(512),
	facility_name varchar(128),
	instance_id varchar(64),
	instance_name varchar(128),
	description varchar(256),
	region varchar(64) NOT NULL,
	availability_zone varchar(64),
	node_name varchar(128),
	key_name varchar(128),
	restore_status smallint,
	reg_date timestamp NOT NULL,
	reg_user varchar(64),
	PRIMARY KEY (image_id, region)
);

CREATE TABLE cc_cloud_storage (
	storage_id varchar(64) NOT NULL,
	cloud_account_id varchar(64),
	storage_name varchar(128),
	storage_type varchar(64),
	cloud_id varchar(64),
	cloud_user_id varchar(64),
	facility_id varchar(512),
	device_index int,
	device_type varchar(64),
	device_name varchar(128),
	region varchar(64) NOT NULL,
	availability_zone varchar(64),
	regist_status smallint NOT NULL,
	reg_date timestamp NOT NULL,
	update_date timestamp NOT NULL,
	reg_user varchar(64),
	update_user varchar(64),
	PRIMARY KEY (storage_id, region)
);

CREATE TABLE cc_cloud_storage_backup (
	snapshot_id varchar(64) NOT NULL,
	cloud_account_id varchar(64),
	snapshot_name varchar(128),
	cloud_id varchar(64),
	cloud_user_id varchar(64),
	storage_id varchar(64),
	storage_name varchar(128),
	description varchar(256),
	region varchar(64) NOT NULL,
	availability_zone varchar(64),
	restore_status smallint,
	storage_size int,
	reg_date timestamp NOT NULL,
	reg_user varchar(64),
	PRIMARY KEY (snapshot_id, region)
);

CREATE TABLE cc_cloud_template (
	template_id varchar(64) NOT NULL,
	template_name varchar(128),
	cloud_id varchar(64),
	cloud_account_id varchar(64),
	cloud_user_id varchar(128),
	image_id varchar(64),
	jobunit_id varchar(64),
	launch_job_id varchar(64),
	start_job_id varchar(64),
	stop_job_id varchar(64),
	region varchar(64),
	reg_date timestamp NOT NULL,
	update_date timestamp NOT NULL,
	reg_user varchar(64),
	update_user varchar(64),
	PRIMARY KEY (template_id)
);

CREATE TABLE cc_cloud_billing_alarm (
	alarm_id varchar(64) NOT NULL,
	alarm_name varchar(128),
	cloud_id varchar(64),
	cloud_user_id varchar(64),
	description varchar(256),
	target varchar(128),
	threshold_info_limit double precision,
	threshold_warn_limit double precision,
	notify_group_id varchar(1024),
	valid_flg smallint,
	application varchar(128),
	reg_date timestamp NOT NULL,
	update_date timestamp NOT NULL,
	reg_user varchar(64),
	update_user varchar(64),
	PRIMARY KEY (alarm_id)
);

-- Platform: repository (nodes and scopes, scope members, node disks)
CREATE TABLE repository_facility (
	facility_id varchar(512) PRIMARY KEY,
	facility_type integer NOT NULL,	-- 0 scope, 1 node
	facility_name varchar(128) NOT NULL,
	description varchar(1024),
	node_name varchar(128),
	ip_address_v4 varchar(15),
	platform_family varchar(128),
	cloud_service varchar(64),
	cloud_region varchar(64),
	cloud_zone varchar(64),
	cloud_resource_id varchar(64)
);
CREATE TABLE repository_facility_relation (
	parent_facility_id varchar(512) REFERENCES repository_facility ON DELETE CASCADE,
	child_facility_id varchar(512) REFERENCES repository_facility ON DELETE CASCADE,
	PRIMARY KEY (parent_facility_id, child_facility_id)
);
CREATE TABLE repository_node_disk (
	facility_id varchar(512) REFERENCES repository_facility ON DELETE CASCADE,
	device_index integer,
	device_type varchar(32),
	device_name varchar(128),
	device_display_name varchar(256),
	device_size integer,
	device_size_unit varchar(16),
	device_description varchar(1024),
	PRIMARY KEY (facility_id, device_index)
);

-- Platform: notifications (notify groups; events, priority 0 critical, 1 unknown, 2 warning, 3 info)
CREATE TABLE notify_relation (
	notify_group_id varchar(1024) NOT NULL,
	notify_id varchar(64) NOT NULL,
	notify_type integer,
	function_prefix varchar(64),
	PRIMARY KEY (notify_group_id, notify_id)
);
CREATE TABLE notify_event (
	event_id serial PRIMARY KEY,
	notify_group_id varchar(1024),
	plugin_id varchar(64),
	monitor_id varchar(64),
	facility_id varchar(512),
	scope_text varchar(1024),
	application varchar(64),
	message_id varchar(64),
	message varchar(1024),
	message_org text,
	priority integer,
	generation_date timestamp
);

-- Platform: manager users (password: SHA-256 hex digest) and their roles
CREATE TABLE access_user (
	user_id varchar(64) PRIMARY KEY,
	password varchar(64) NOT NULL
);
CREATE TABLE access_role (
	role_id varchar(64) PRIMARY KEY
);
INSERT INTO access_role (role_id) VALUES ('CloudManagementRead'), ('CloudManagementWrite'), ('CloudManagementExecute'),
	('JobManagementRead'), ('JobManagementWrite'), ('JobManagementExecute');
CREATE TABLE access_user_role (
	user_id varchar(64) REFERENCES access_user ON DELETE CASCADE,
	role_id varchar(64) REFERENCES access_role,
	PRIMARY KEY (user_id, role_id)
);
