#!/usr/bin/env bash
# The start command: builds the app, starts the stand-in broker server on loopback and launches the app under
# Robolectric (the manifest's application, then its launcher activity), then writes the first screen as
# target/start/screen.png and its visible text as target/start/screen.txt.
# START_SECONDS: how long the main looper runs before the screen is taken (default 5).
# START_LOGIN=user:password (a user of stubs/server/data.txt): typed into the login screen, and Log In pressed.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds="${START_SECONDS:-5}" -Dstart.login="${START_LOGIN:-}"
cat target/start/screen.txt
