#!/usr/bin/env bash
# Trial build of first-commit files that wait to join.
#   build/waiting/try.sh [NAME]                  all of them: waiting.txt
#   LIST=FILE build/waiting/try.sh [NAME]        the files named in FILE instead
# JAVA=1: leaves out the Kotlin files that fail (repeated runs) so that javac runs and its errors show.
# Prints the errors per file; the log is /tmp/trial-NAME.log.
cd "$(dirname "$0")/../.."
you=${1:-waiting}
list=${LIST:-build/waiting/waiting.txt}
stage=
cp $list /tmp/list-$you.txt; list=/tmp/list-$you.txt
rm -rf /tmp/stage-$you; mkdir -p /tmp/stage-$you; [ -n "$stage" ] && cp -r $stage/. /tmp/stage-$you/
run() { EXTRA_SOURCES=$list EXTRA_TREES=/tmp/stage-$you mvn -o -q -DbuildDir=/tmp/trial-$you compile > /tmp/trial-$you.log 2>&1; }
if [ -n "${JAVA:-}" ]; then
  for i in 1 2 3 4 5 6 7 8 9 10; do
    run && break
    grep -E "^\[.*ERROR.*\.kt:\[" /tmp/trial-$you.log | sed -E 's#.*/src/([^:]*\.kt):\[.*#\1#' | sort -u > /tmp/kt-$you.txt
    [ -s /tmp/kt-$you.txt ] || break
    for f in $(cat /tmp/kt-$you.txt); do rm -f /tmp/stage-$you/$f; grep -v -x "src/main/java/$f" $list > $list.tmp; mv $list.tmp $list; done
  done
else
  run
fi
grep -E "ERROR.*\.(java|kt):\[" /tmp/trial-$you.log | sed -E 's/.*\/src\/([^:]*):\[.*/\1/' | sort | uniq -c | sort -rn | head -70
echo "total: $(grep -cE 'ERROR.*\.(java|kt):\[' /tmp/trial-$you.log)"
