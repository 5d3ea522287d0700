CREATE TABLE tenants (
    id VARCHAR(64) PRIMARY KEY,
    configuration CLOB NOT NULL
);

CREATE TABLE users (
    tenant VARCHAR(64) NOT NULL,
    user_id VARCHAR(255) NOT NULL,
    password VARCHAR(255),
    password_salt VARCHAR(255),
    password_hint VARCHAR(255),
    email VARCHAR(255),
    first_name VARCHAR(255),
    last_name VARCHAR(255),
    created TIMESTAMP,
    last_login TIMESTAMP,
    max_attachment_size INT,
    signature_content_type VARCHAR(255),
    enabled BOOLEAN NOT NULL,
    reports_to VARCHAR(255),
    PRIMARY KEY (tenant, user_id)
);

CREATE TABLE roles (
    tenant VARCHAR(64) NOT NULL,
    role_id VARCHAR(255) NOT NULL,
    role_name VARCHAR(255),
    PRIMARY KEY (tenant, role_id)
);

CREATE TABLE user_roles (
    tenant VARCHAR(64) NOT NULL,
    user_id VARCHAR(255) NOT NULL,
    role_id VARCHAR(255) NOT NULL,
    PRIMARY KEY (tenant, user_id, role_id)
);
