#!/bin/bash
# Starts the app under Robolectric (its host here) as a phone would: GhostApp, then the launcher
# activity. Usage: bash build/start.sh [demo|register|map]. Screens are saved in target/screens/.
cd "$(dirname "$0")/.."
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dpath="${1:-}" \
  -DtrimStackTrace=false -Dsurefire.useFile=false "${@:2}"
