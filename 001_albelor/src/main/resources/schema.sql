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

-- Platform: notifications (events; priority 0 critical, 1 unknown, 2 warning, 3 info)
CREATE TABLE notify_event (
	event_id serial PRIMARY KEY,
	notify_group_id varchar(512),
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
