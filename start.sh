#!/usr/bin/env bash
# The app's start on this machine: starts the stand-in server (stubs/server), then the real app under Robolectric,
# its host here, pointed at that server; saves what the first screen shows (target/start/screen.png and texts.txt).
set -euo pipefail
cd "$(dirname "$0")"
(cd stubs/server && npm ci --no-audit --no-fund > /dev/null)
PORT=3100 node stubs/server/server.js > target-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/3100) 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp -q test -Dtest=StartApp
echo "The app started; its first screen: target/start/screen.png"
cat target/start/texts.txt
