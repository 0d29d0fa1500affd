#!/usr/bin/env bash
# Trial build of the group of first-commit files that can only join together (build/waiting/group.txt, with
# control.Control at its centre), with the classes written for it that wait in build/waiting/pending*/
# (package layout; a folder with src/main/java inside is rooted there). Usage: build/try-join.sh [BUILD_DIR]
cd "$(dirname "$0")/.."
out=${1:-/tmp/try-join}
trees=$(ls -d build/waiting/pending*/ | while read -r d; do
  if [ -d "$d/src/main/java" ]; then echo "$PWD/$d/src/main/java"; else echo "$PWD/$d"; fi; done | tr '\n' ':')
EXTRA_SOURCES=build/waiting/group.txt EXTRA_TREES="$trees" mvn -o -q -DbuildDir="$out" compile > "$out.log" 2>&1
echo "rc=$?"
grep -E "ERROR.*\.(java|kt)" "$out.log" | sed -E 's/.*\/src\/([^:]*):.*/\1/' | sort | uniq -c | sort -rn | head -30
