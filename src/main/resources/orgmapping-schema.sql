-- Run at every start: creates what is missing and keeps what is there.
CREATE TABLE IF NOT EXISTS selnoto_org_realm (
    realm_id VARCHAR(255) NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS selnoto_org_role (
    role_id VARCHAR(255) NOT NULL,
    role_type INT NOT NULL,
    identifier VARCHAR(255) NOT NULL,
    realm VARCHAR(255) NOT NULL,
    description VARCHAR(1024),
    last_imported TIMESTAMP NOT NULL,
    last_updated TIMESTAMP NOT NULL,
    last_sync TIMESTAMP,
    PRIMARY KEY (role_id, role_type)
);

CREATE TABLE IF NOT EXISTS selnoto_org_user (
    user_id VARCHAR(255) NOT NULL PRIMARY KEY,
    realm VARCHAR(255) NOT NULL,
    identifier VARCHAR(255) NOT NULL,
    display_name VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    last_imported TIMESTAMP NOT NULL,
    last_updated TIMESTAMP NOT NULL,
    last_sync TIMESTAMP,
    lft INT,
    rgt INT
);

CREATE TABLE IF NOT EXISTS selnoto_org_user_role (
    user_id VARCHAR(255) NOT NULL,
    role_id VARCHAR(255) NOT NULL,
    role_type INT NOT NULL
);

-- ROOT anchors the user tree and carries the last-sync and last-updated dates.
INSERT INTO selnoto_org_user (user_id, realm, identifier, last_imported, last_updated, lft, rgt)
SELECT 'ROOT', 'ROOT', 'ROOT', CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, 1, 2
WHERE NOT EXISTS (SELECT 1 FROM selnoto_org_user WHERE user_id = 'ROOT');
