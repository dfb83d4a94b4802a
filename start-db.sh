#!/usr/bin/env bash
# Installs PostgreSQL 15 where it is missing, starts it on localhost, creates the database taxes and loads its schema.
# Run as root: the server itself runs as the postgres user.
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/lib/postgresql/15/bin/postgres ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
pg_lsclusters | grep -q '^15 *main' || pg_createcluster 15 main
if ! pg_isready -q; then
    # a server that was killed leaves its pid and lock files; the pid they name may now be another process
    rm -f /var/lib/postgresql/15/main/postmaster.pid /var/run/postgresql/.s.PGSQL.5432*
    pg_ctlcluster 15 main start
fi
as_postgres() { runuser -u postgres -- "$@"; }
as_postgres psql -tAc "select 1 from pg_roles where rolname = 'taxes'" | grep -q 1 \
    || as_postgres psql -c "create role taxes login password 'taxes'"
as_postgres psql -tAc "select 1 from pg_database where datname = 'taxes'" | grep -q 1 \
    || as_postgres createdb -O taxes taxes
PGPASSWORD=taxes psql -q -h localhost -U taxes -d taxes -v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
