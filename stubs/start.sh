#!/usr/bin/env bash
# Starts what NCS needs on this machine, installing what a fresh machine lacks; safe to run again:
#  - PostgreSQL on 127.0.0.1:5432 with database, user and password ncs, and the tables of schema.sql
#  - the real Apache Kafka broker (stubs/kafka/) in KRaft mode on 127.0.0.1:9092
#  - the storage cluster stand-in (stubs/ontap/): REST API on 127.0.0.2:80 and its CLI behind the real
#    sshd on 127.0.0.2:22, its state reset to stubs/ontap/seed.json on every run, its host key in
#    /etc/ssh/ssh_known_hosts
#  - the stand-in registered as backend "cluster1" (backend_info), disk types HDD and SSD (disk_type_info)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
resources="$here/../src/main/resources"
state=/var/lib/ncs-stubs
ontap_ip=127.0.0.2
host_name=cluster1
api_user=admin api_password=apipass1
cli_user=ncscli cli_password=clipass1

listening() { (exec 3<>"/dev/tcp/$1/$2") 2>/dev/null; }
wait_for() {
  for _ in $(seq 1 60); do listening "$1" "$2" && return 0; sleep 1; done
  echo "nothing listens on $1:$2; see $3" >&2; exit 1
}

missing=""
ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1 || missing="$missing postgresql"
[ -x /usr/sbin/sshd ] || missing="$missing openssh-server"
command -v sshpass >/dev/null || missing="$missing sshpass"
[ -x /usr/bin/python3 ] || missing="$missing python3"
if [ -n "$missing" ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y $missing
fi
mkdir -p "$state"

# PostgreSQL
pgbin=$(dirname "$(ls /usr/lib/postgresql/*/bin/initdb | sort -V | tail -n 1)")
install -d -o postgres -g postgres /var/run/postgresql
install -d -m 700 -o postgres -g postgres "$state/pg"
if ! listening 127.0.0.1 5432; then
  [ -s "$state/pg/PG_VERSION" ] || runuser -u postgres -- "$pgbin/initdb" -D "$state/pg" -U postgres -A trust >/dev/null
  runuser -u postgres -- "$pgbin/pg_ctl" -D "$state/pg" -l "$state/pg/server.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p 5432 -k /var/run/postgresql" start >/dev/null
fi
psql_admin() { runuser -u postgres -- psql -X -q -v ON_ERROR_STOP=1 -d postgres "$@"; }
[ -n "$(psql_admin -tAc "select 1 from pg_roles where rolname = 'ncs'")" ] || psql_admin -c "create role ncs login password 'ncs'"
[ -n "$(psql_admin -tAc "select 1 from pg_database where datname = 'ncs'")" ] || psql_admin -c "create database ncs owner ncs"
ncs_psql() { PGPASSWORD=ncs PGOPTIONS=--client-min-messages=warning psql -X -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U ncs -d ncs "$@"; }
ncs_psql -f "$resources/schema.sql"

# Kafka
kafka="$state/kafka"
if ! listening 127.0.0.1 9092; then
  [ -d "$kafka/libs" ] || mvn -q -B -Dstyle.color=never -f "$here/kafka/pom.xml" dependency:copy-dependencies -DoutputDirectory="$kafka/libs"
  cp "$here/kafka/log4j.properties" "$kafka/"
  { cat "$here/kafka/server.properties"; echo "log.dirs=$kafka/data"; } > "$kafka/server.properties"
  kafka_java=(java -Dlog4j.configuration="file:$kafka/log4j.properties" -cp "$kafka/libs/*")
  if [ ! -f "$kafka/data/meta.properties" ]; then
    "${kafka_java[@]}" kafka.tools.StorageTool format -c "$kafka/server.properties" \
      -t "$("${kafka_java[@]}" kafka.tools.StorageTool random-uuid | tail -n 1)" >/dev/null
  fi
  nohup "${kafka_java[@]}" kafka.Kafka "$kafka/server.properties" >"$kafka/kafka.log" 2>&1 </dev/null &
  wait_for 127.0.0.1 9092 "$kafka/kafka.log"
fi

# Storage cluster stand-in
ontap="$state/ontap"
install -d "$ontap"
id "$cli_user" >/dev/null 2>&1 || useradd --system --home-dir "$ontap" --shell /bin/sh "$cli_user"
echo "$cli_user:$cli_password" | chpasswd
install -m 644 "$here/ontap/ontap.py" "$ontap/ontap.py"
touch "$ontap/state.json.lock"
flock "$ontap/state.json.lock" install -m 644 -o "$cli_user" "$here/ontap/seed.json" "$ontap/state.json"
chown "$cli_user" "$ontap" "$ontap/state.json.lock"
if ! listening "$ontap_ip" 80; then
  nohup /usr/bin/python3 "$ontap/ontap.py" serve "$ontap/state.json" "$ontap_ip" 80 "$api_user" "$api_password" \
    >"$ontap/rest.log" 2>&1 </dev/null &
  wait_for "$ontap_ip" 80 "$ontap/rest.log"
fi
if ! listening "$ontap_ip" 22; then
  [ -f "$ontap/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$ontap/ssh_host_ed25519_key"
  cat >"$ontap/sshd_config" <<EOF
ListenAddress $ontap_ip:22
HostKey $ontap/ssh_host_ed25519_key
PidFile $ontap/sshd.pid
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
AllowUsers $cli_user
ForceCommand /usr/bin/python3 $ontap/ontap.py cli $ontap/state.json
EOF
  install -d -m 755 /run/sshd
  /usr/sbin/sshd -f "$ontap/sshd_config" -E "$ontap/sshd.log"
  wait_for "$ontap_ip" 22 "$ontap/sshd.log"
fi
# NCS checks the host key of a backend's CLI: the stand-in's is known to every user's ssh
known_host="$ontap_ip $(cut -d ' ' -f 1,2 "$ontap/ssh_host_ed25519_key.pub")"
if ! grep -qxF "$known_host" /etc/ssh/ssh_known_hosts 2>/dev/null; then
  ssh-keygen -q -R "$ontap_ip" -f /etc/ssh/ssh_known_hosts >/dev/null 2>&1 || true
  echo "$known_host" >> /etc/ssh/ssh_known_hosts
fi

# The stand-in as a backend, and the disk types
ncs_psql -v id="$host_name" -v cli_user="$cli_user" -v cli_password="$cli_password" -v api_user="$api_user" \
  -v api_password="$api_password" -v ip="$ontap_ip" <<'EOF'
insert into backend_info (backend_id, cli_account_id, cli_password, api_account_id, api_password, host_name, backend_ip, backend_protocol)
values (:'id', :'cli_user', :'cli_password', :'api_user', :'api_password', :'id', :'ip', 'http')
on conflict (backend_id) do update set cli_account_id = excluded.cli_account_id, cli_password = excluded.cli_password,
  api_account_id = excluded.api_account_id, api_password = excluded.api_password, host_name = excluded.host_name,
  backend_ip = excluded.backend_ip, backend_protocol = excluded.backend_protocol;
insert into disk_type_info (disk_type_id, original_disk_type, front_disk_type)
values ('hdd', 'hdd', 'HDD'), ('ssd', 'ssd', 'SSD')
on conflict (disk_type_id) do update set original_disk_type = excluded.original_disk_type, front_disk_type = excluded.front_disk_type;
EOF
echo "PostgreSQL 127.0.0.1:5432, Kafka 127.0.0.1:9092, storage cluster stand-in $host_name at $ontap_ip: ready"
