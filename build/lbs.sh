#!/bin/bash
# Starts the LBS location service stand-in (stubs/standin/LbsServer.java) on 127.0.0.1:<port>; it
# answers the app's JSON-RPC "GetLocation" with the weighted centroid of the base stations it knows.
# Usage: bash build/lbs.sh <port>   (then set LBS_SERVICE_URL to the URL it prints)
cd "$(dirname "$0")/.."
exec java stubs/standin/LbsServer.java "${1:-8026}"
