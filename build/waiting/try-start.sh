#!/usr/bin/env bash
# Trial build of everything the start (TwsApp + StartupActivity) waits for, all together: the first-commit files in
# build/waiting/start-closure.txt (they reference each other in cycles, so they can only join at once).
# Usage: build/waiting/try-start.sh [NAME] -> errors per file; log in /tmp/trial-NAME.log.
# The classes written for them wait in build/waiting/waiting-*/ (see each README; stage them with EXTRA_TREES=dir:dir).
cd "$(dirname "$0")/../.."
n=${1:-start}
EXTRA_SOURCES=build/waiting/start-closure.txt mvn -o -q -DbuildDir=/tmp/trial-$n compile > /tmp/trial-$n.log 2>&1
echo "rc=$?"; grep -E "ERROR.*\.(java|kt)" /tmp/trial-$n.log | sed -E 's/.*\/src\/([^:]*):.*/\1/' | sort | uniq -c | sort -rn | head -60
