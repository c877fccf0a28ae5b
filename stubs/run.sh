#!/usr/bin/env bash
# Runs the command it is given beside the game's Parse server: installs what a clean machine
# lacks, starts PostgreSQL (Debian's, a fresh database in a scratch folder) and the real
# parse-server from npm with the game's cloud code (stubs/server), waits until the server
# answers, runs the command, then stops both.
set -eu
cd "$(dirname "$0")/.."
root=$PWD
pgbin=$(ls -d /usr/lib/postgresql/*/bin 2>/dev/null | tail -n 1)
if [ -z "$pgbin" ] || ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -q && apt-get install -y -q postgresql aapt android-framework-res
    pgbin=$(ls -d /usr/lib/postgresql/*/bin | tail -n 1)
fi
[ -d stubs/server/node_modules/parse-server ] || (cd stubs/server && npm install --no-audit --no-fund)

scratch=$(mktemp -d)
chmod 755 "$scratch"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
[ "$(id -u)" = 0 ] && chown postgres "$scratch"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
as_pg "$pgbin/initdb" -A trust -U postgres -D "$scratch/db" >/dev/null
as_pg "$pgbin/pg_ctl" -w -s -D "$scratch/db" -l "$scratch/db.log" \
    -o "-p $port -k $scratch -c listen_addresses=127.0.0.1" start
mkdir -p "$scratch/server"
(cd "$scratch/server" && DATABASE_URI="postgres://postgres@127.0.0.1:$port/postgres" \
    exec node "$root/stubs/server/index.js" >"$scratch/server.log" 2>&1) &
server=$!
stop() {
    kill "$server" 2>/dev/null || true
    as_pg "$pgbin/pg_ctl" -s -m fast -D "$scratch/db" stop || true
    rm -rf "$scratch"
}
trap stop EXIT
until curl -sf http://localhost:1337/parse/health >/dev/null; do
    kill -0 "$server" 2>/dev/null || { cat "$scratch/server.log"; exit 1; }
    sleep 1
done
"$@"
