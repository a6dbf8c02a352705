#!/usr/bin/env bash
# Starts what the service and its tests need on this machine: MariaDB and Redis (Debian's packages,
# installed when missing), the database and user of config.properties, the report data host
# (stubs/data/ on port 8090) and the OSS stand-in (stubs/OssStub.java).
# Safe to run again: what already runs is left as it is.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
	export DEBIAN_FRONTEND=noninteractive
	apt-get update -q
	apt-get install -y -q mariadb-server redis-server
fi

up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() {
	for _ in $(seq 60); do up "$1" && return 0; sleep 0.5; done
	echo "nothing answers on port $1" >&2
	return 1
}

mkdir -p ../target
up 3306 || service mariadb start </dev/null >../target/mariadb.log 2>&1
wait_for 3306
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS xcell CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'xcell'@'localhost' IDENTIFIED BY 'xcell';
GRANT ALL PRIVILEGES ON xcell.* TO 'xcell'@'localhost';
SQL

up 6379 || redis-server --daemonize yes --port 6379 --bind 127.0.0.1 </dev/null >../target/redis.log 2>&1
wait_for 6379

if ! up 8090; then
	setsid nohup python3 -m http.server 8090 --bind 127.0.0.1 --directory data </dev/null >../target/data-host.log 2>&1 &
fi
wait_for 8090

# The OSS stand-in on the port of xcell.file.aliy.host, with the bucket of xcell.file.aliy.bucket.
conf() { sed -n "s/^$1=//p" ../src/main/resources/config.properties; }
oss_port=$(conf 'xcell\.file\.aliy\.host' | sed 's/.*:\([0-9]*\).*/\1/')
mkdir -p "../target/oss/$(conf 'xcell\.file\.aliy\.bucket')"
if ! up "$oss_port"; then
	setsid nohup java OssStub.java "$oss_port" ../target/oss </dev/null >../target/oss-stub.log 2>&1 &
fi
wait_for "$oss_port"
echo "MariaDB, Redis, the data host and the OSS stand-in are up"
