#!/bin/bash
# Builds the app and runs its tests on a clean checkout: installs Debian's aapt and
# framework-res (and Maven) when they are missing, then runs Maven's test phase.
set -e
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
   || ! command -v mvn >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res maven >/dev/null
fi
mvn -B test "$@"
