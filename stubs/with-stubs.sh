#!/usr/bin/env bash
# Runs a command with the stand-ins of stubs/ running: starts `node stubs/server.js` in the
# background, waits until it listens, runs the command from the project folder, then stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
node stubs/server.js > stubs/server.log 2>&1 &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
# Ready once this server says it listens; one that fails to start (a port already taken) stops here.
for _ in $(seq 1 100); do
    grep -q listening stubs/server.log && break
    kill -0 "$server" 2>/dev/null || break
    sleep 0.1
done
grep -q listening stubs/server.log || { cat stubs/server.log >&2; exit 1; }
"$@"
