#!/usr/bin/env bash
# Starts the local Parse Server that the survey library's tests and example talk to: Debian's
# PostgreSQL 15 cluster with a "parse" database, and parse-server on 127.0.0.1:1337 in the
# background. Returns once the server answers its health check.
set -euo pipefail
cd "$(dirname "$0")"
URL=http://127.0.0.1:1337/parse
curl -sf "$URL/health" >/dev/null 2>&1 && exit 0

pg_ctlcluster 15 main start 2>/dev/null || true
sql() { su postgres -c "psql -qtAc \"$1\""; }
[ "$(sql "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" = 1 ] || sql "CREATE ROLE parse LOGIN SUPERUSER PASSWORD 'parse'"
[ "$(sql "SELECT 1 FROM pg_database WHERE datname = 'parse'")" = 1 ] || su postgres -c "createdb -O parse parse"
[ -d node_modules ] || npm ci --no-audit --no-fund

nohup node_modules/.bin/parse-server --appId moon-phases --masterKey moon-master --clientKey moon-client \
  --databaseURI postgres://parse:parse@127.0.0.1:5432/parse --port 1337 --serverURL "$URL" \
  --allowClientClassCreation true > parse-server.log 2>&1 &
for i in $(seq 90); do
  curl -sf "$URL/health" >/dev/null 2>&1 && exit 0
  sleep 1
done
echo "parse-server did not start:" >&2
cat parse-server.log >&2
exit 1
