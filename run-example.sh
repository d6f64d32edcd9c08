#!/usr/bin/env bash
# Starts the stand-in ad server (stubs/server) on port 8000, runs the example app against it,
# prints the server's request lines and stops the server. Extra arguments go to mvn (-Drounds=N).
cd "$(dirname "$0")"
log=$(mktemp)
python3 -m http.server 8000 --bind 127.0.0.1 --directory stubs/server 2> "$log" &
trap 'kill $!' EXIT
mvn -q test -Dtest=ExampleRun "$@" 2>&1 | grep -v "WARN: Android SDK"
echo "== ad server requests"
grep '"GET' "$log"
