#!/usr/bin/env bash
# Runs a command with the stand-ins of stubs/ running: starts `node stubs/server.js` in the
# background, waits until it answers, runs the command from the project folder, then stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
port="${CYMENIA_STUBS_PORT:-8731}"
node stubs/server.js > stubs/server.log 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
for _ in $(seq 1 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.1
done
(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { cat stubs/server.log >&2; exit 1; }
"$@"
