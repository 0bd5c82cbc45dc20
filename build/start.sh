#!/bin/bash
# Starts the resort server stand-in, then the app under Robolectric (the runner StartApp), which
# writes a PNG of the screen shown. Usage: build/start.sh [menu item title] [png path]
set -e
cd "$(dirname "$0")/.."
port=${PORT:-8765}
mvn -q -B test-compile
java -cp target/classes server.ResortServer "$port" stubs/server/data &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=StartApp -Dresort.server="http://127.0.0.1:$port" \
    -Dstart.item="${1:-}" -Dstart.png="${2:-$PWD/target/screen.png}"
