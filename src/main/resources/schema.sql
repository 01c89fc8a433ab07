CREATE TABLE IF NOT EXISTS monitor (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    monitor_group VARCHAR(255),
    request_url VARCHAR(2048),
    request_method VARCHAR(16),
    request_param_type INT,
    request_body VARCHAR,
    request_form VARCHAR,
    request_header VARCHAR,
    request_timeout INT,
    request_redirect INT,
    response_status INT,
    response_templete VARCHAR,
    response_content VARCHAR,
    pre_login INT,
    pre_monitor_id INT,
    cron VARCHAR(255),
    monitor_status INT,
    alarm_email VARCHAR(1024),
    alarm_dingding INT,
    alarm_interval INT,
    update_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS monitor_status (
    id INT AUTO_INCREMENT PRIMARY KEY,
    monitor_id INT,
    monitor_name VARCHAR(255),
    monitor_group VARCHAR(255),
    request_url VARCHAR(2048),
    send_email VARCHAR(1024),
    send_dingding INT,
    alarm_interval INT,
    alarm_status INT,
    alarm_msg VARCHAR,
    alarm_time TIMESTAMP,
    send_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS monitor_log (
    id INT AUTO_INCREMENT PRIMARY KEY,
    monitor_id INT,
    monitor_name VARCHAR(255),
    monitor_group VARCHAR(255),
    msg VARCHAR,
    insert_time TIMESTAMP
);

CREATE TABLE IF NOT EXISTS job_task (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    url VARCHAR(2048),
    env VARCHAR(255),
    cron VARCHAR(255),
    enabled VARCHAR(16),
    alarm_status INT
);
