#!/usr/bin/env bash
# The start: builds the app, starts the stand-in servers and runs MainActivity under Robolectric,
# driven by a script of user actions (one a line); prints the texts on screen after each action.
# Usage: stubs/start.sh SCRIPT
set -euo pipefail
[ -f "${1:-}" ] || { echo "usage: $0 SCRIPT" >&2; exit 2; }
script=$(cd "$(dirname "$1")" && pwd)/$(basename "$1")
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.script="$script" -DtrimStackTrace=false
