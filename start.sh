#!/usr/bin/env bash
# Starts the app the way this machine can: the stand-in server of stubs/ in the background, then
# Robolectric launches a launcher entry (LaunchApp), prints what its screen shows and saves a PNG
# of it. Usage: bash start.sh [SCREEN] [Maven arguments]; SCREEN is Radio10948 (the default),
# Radio92185 or YouTubeFeedActivity. Extra arguments go to Maven
# (e.g. -Dbuild.dir=/tmp/other-target).
set -euo pipefail
screen=
if [ $# -gt 0 ] && [[ $1 != -* ]]; then
    screen=-Dscreen=$1
    shift
fi
cd "$(dirname "$0")"
python3 stubs/server/server.py &
server=$!
trap 'kill "$server" 2>/dev/null || true' EXIT
until python3 -c 'import urllib.request; urllib.request.urlopen("http://127.0.0.1:8765/", timeout=1)' 2>/dev/null; do
    kill -0 "$server" 2>/dev/null || { echo "the stand-in server did not start" >&2; exit 1; }
    sleep 0.2
done
mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false ${screen:+"$screen"} "$@"
