create table if not exists backend_info (
    backend_id varchar(255) primary key,
    cli_account_id varchar(255),
    cli_password varchar(255),
    api_account_id varchar(255),
    api_password varchar(255),
    host_name varchar(255) unique,
    backend_ip varchar(255),
    backend_protocol varchar(255)
);

create table if not exists disk_type_info (
    disk_type_id varchar(255) primary key,
    original_disk_type varchar(255),
    front_disk_type varchar(255) unique
);
