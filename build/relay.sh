#!/bin/bash
# Starts the relay server and car stand-in (stubs/standin/CarRelay.java) on 127.0.0.1:<port>, run with
# the app's compiled classes (its XTEACrypter and CRC8); builds them first when they are missing.
# Usage: bash build/relay.sh [port] [car phone] [access code]   (defaults 34001 +79990001122 1234)
# BUILD_DIR=<dir> uses <dir>/classes (the Maven build directory, -DbuildDir) instead of target.
cd "$(dirname "$0")/.."
T=${BUILD_DIR:-target}
[ -f "$T/classes/standin/CarRelay.class" ] || mvn -B -q compile -DbuildDir="$(realpath -m "$T")" || exit 1
exec java -cp "$T/classes" standin.CarRelay "$@"
