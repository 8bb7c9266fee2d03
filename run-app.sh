#!/bin/bash
# Runs the app in its host (Robolectric, in place of a phone) with the stations stand-in, for the
# given number of seconds, and writes its screen to target/screen.png.
# Usage: bash run-app.sh [seconds, default 20] [share link to open, e.g. http://share.showlink.example/stream-1-B]
set -e
cd "$(dirname "$0")"
args=(-B -q test -Dtest=ReLiveHost -Dtest.redirect=false -Dseconds="${1:-20}")
[ -n "${2:-}" ] && args+=(-Dlink="$2")
mvn "${args[@]}"
